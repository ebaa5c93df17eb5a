// Stand-in for the notebook core: HTTP to a Jupyter server with its token.
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import java.io.Closeable
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.json.JSONObject

class HttpSession private constructor(private val parameters: JupyterConnectionParameters) : Closeable {
  /** Sends [body] as JSON to `<url><path>`; gives the status code and the response text. */
  fun send(method: String, path: String, body: JSONObject? = null): Pair<Int, String> {
    val request = try {
      HttpRequest.newBuilder(URI(parameters.url.trimEnd('/') + path)).timeout(Duration.ofSeconds(30))
        .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it.toString()) } ?: HttpRequest.BodyPublishers.noBody())
        .header("Content-Type", "application/json")
        .apply { parameters.authHandler.token?.let { header("Authorization", "token $it") } }.build()
    }
    catch (e: IllegalArgumentException) {
      throw IOException("Bad Jupyter server URL ${parameters.url}", e)
    }
    val response = try { client.send(request, HttpResponse.BodyHandlers.ofString()) } catch (e: InterruptedException) { throw IOException(e) }
    return response.statusCode() to response.body()
  }

  override fun close() {}

  companion object {
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    fun create(parameters: JupyterConnectionParameters) = HttpSession(parameters)
  }
}
