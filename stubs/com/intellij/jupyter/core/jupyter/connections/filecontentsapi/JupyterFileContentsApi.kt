// Stand-in for the notebook core: the Jupyter contents API (/api/contents).
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.intellij.jupyter.core.jupyter.connections.getAnyConnectionSettingsForAuthority
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.openapi.application.ApplicationManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONObject

sealed class ContentsApiModel {
  abstract val name: String
}

data class DirectoryModel(override val name: String, val content: List<ContentsApiModel>?) : ContentsApiModel()

/** A file or a notebook. */
data class LeafContentsApiModel(override val name: String) : ContentsApiModel()

/**
 * Server-relative paths, without a leading slash ("" is the root). Failures are IOExceptions.
 * Changes made through an API that knows its [authority] are announced on JupyterVFileEvent.TOPIC.
 */
class JupyterFileContentsApi(private val session: HttpSession, private val authority: String? = null) {
  /** The node at [path], a directory with its children when [content]; null when there is none. */
  fun getFileNode(path: String, content: Boolean): ContentsApiModel? =
    call("GET", path, query = "?content=${if (content) 1 else 0}", allowMissing = true)?.let(::model)

  fun readFile(path: String): ByteArray {
    val model = call("GET", path, query = "?type=file&format=base64")!!
    val text = model.getString("content")
    return if (model.optString("format") == "base64") Base64.getMimeDecoder().decode(text) else text.toByteArray()
  }

  /** The bytes written become the file's content when the stream is closed. */
  fun fileWriter(path: String): OutputStream = object : ByteArrayOutputStream() {
    private var closed = false
    override fun close() {
      if (closed) return
      closed = true
      call("PUT", path, JSONObject().put("type", "file").put("format", "base64").put("content", Base64.getEncoder().encodeToString(toByteArray())))
    }
  }

  fun writeNotebook(path: String, notebookJson: String) {
    call("PUT", path, JSONObject().put("type", "notebook").put("format", "json").put("content", JSONObject(notebookJson)))
  }

  fun createDirectory(path: String) {
    call("PUT", path, JSONObject().put("type", "directory"))
  }

  fun rename(from: String, to: String) {
    call("PATCH", from, JSONObject().put("path", to))
    announce(to, false)
  }

  fun delete(path: String) {
    call("DELETE", path)
  }

  private fun call(method: String, path: String, body: JSONObject? = null, query: String = "", allowMissing: Boolean = false): JSONObject? {
    val encoded = path.split('/').filter { it.isNotEmpty() }.joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") }
    val (code, text) = session.send(method, "/api/contents/$encoded$query", body)
    if (code == 404 && allowMissing) return null
    if (code !in 200..299) throw IOException("$method /$path: HTTP $code ${runCatching { JSONObject(text).optString("message") }.getOrDefault(text)}")
    if (method != "GET") announce(path, method == "DELETE" || method == "PATCH")
    return if (text.isBlank()) null else JSONObject(text)
  }

  private fun announce(path: String, deleted: Boolean) {
    val remotePath = JupyterRemotePath.parse("${authority ?: return}/$path") ?: return
    if (deleted) JupyterRemoteFileSystem.getInstance().remotePathToLocalFilePath(remotePath).toFile().deleteRecursively()
    ApplicationManager.getApplication().messageBus.syncPublisher(JupyterVFileEvent.TOPIC)
      .invoke(if (deleted) JupyterVFileEvent.DeletedOnServer(remotePath) else JupyterVFileEvent.CreatedOnServer(remotePath))
  }

  private fun model(json: JSONObject): ContentsApiModel =
    if (json.optString("type") != "directory") LeafContentsApiModel(json.getString("name"))
    else DirectoryModel(json.getString("name"), json.optJSONArray("content")?.map { model(it as JSONObject) })

  companion object {
    /** The API of the server configured for [authority] in any open project. */
    fun forAuthority(authority: String) =
      getAnyConnectionSettingsForAuthority(authority)?.let { JupyterFileContentsApi(HttpSession.create(it.toConnectionParameters()), authority) }
  }
}

/** Like the member, but a node that cannot be fetched (the server does not answer) is null too. */
fun getFileNode(api: JupyterFileContentsApi, path: String, content: Boolean) =
  try { api.getFileNode(path, content) } catch (e: IOException) { null }
