/*
 * Turns the address a Jupyter server prints into connection settings, keeping only the token query
 * parameter. It checks the result by pinging the server before returning it, and throws
 * IOException if there is no answer.
 */
package com.intellij.jupyter.py.remote

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterRestClient
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.py.actions.remote.JupyterUrlUtils
import java.io.IOException
import java.net.URL
import java.net.URLDecoder

/**
 * Accepts the address the Jupyter server prints, e.g. `http://host:8888/tree?token=…`.
 */
suspend fun verifyJupyterUrl(url: String): ConfiguredServerJupyterModuleConnectionSettings {
  val parsed = JupyterUrlUtils.convertToUrlObject(url)
  // The first `token` parameter wins. `token=` with no value gives an empty token, and a bare
  // `token` gives null.
  val token = parsed.query?.split('&')?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == "token" }
    ?.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }
  val path = parsed.path.removeSuffix("/").removeSuffix("/tree").removeSuffix("/")
  val serverUrl = URL(parsed.protocol, parsed.host, parsed.port, path).toString()
  val settings = ConfiguredServerJupyterModuleConnectionSettings(serverUrl, token)
  val answered = HttpSession.create(settings.toConnectionParameters()).use { JupyterRestClient(it).pingAsync() }
  if (!answered) throw IOException("No Jupyter server answers at $serverUrl" + if (token == null) " without a token" else " with this token")
  return settings
}
