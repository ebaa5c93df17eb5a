// Stand-in for the notebook core: the Jupyter REST client and cell execution events.
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import org.json.JSONObject

class JupyterRestClient(private val session: HttpSession) {
  /** True when `GET <url>/api` answers with the server's version and the token opens `/api/status`; false on any failure. */
  fun pingAsync(): Boolean = runCatching {
    val (code, body) = session.send("GET", "/api")
    code == 200 && JSONObject(body).has("version") && session.send("GET", "/api/status").first == 200
  }.getOrDefault(false)
}

data class JupyterExecutionTask(val notebookVirtualFile: BackedNotebookVirtualFile, val virtualFileForSession: BackedNotebookVirtualFile)

interface JupyterCellExecutionListener {
  fun executionStarted(task: JupyterExecutionTask)

  companion object {
    val TOPIC = Topic.create("Jupyter cell execution", JupyterCellExecutionListener::class.java)
  }
}

fun isRemoteJupyterServerSettings(project: Project, file: VirtualFile) =
  JupyterRuntimeService.getInstance(project).getRuntime(file) is JupyterNotebookSessionSettings
