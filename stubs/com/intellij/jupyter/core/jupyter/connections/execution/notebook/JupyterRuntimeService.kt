// Stand-in for the notebook core: the runtime each notebook runs on.
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import java.util.concurrent.ConcurrentHashMap

sealed interface JupyterRuntimeSettings

object JupyterNotebookOfflineSettings : JupyterRuntimeSettings

/** A session on the remote server at [authority]. */
data class JupyterNotebookSessionSettings(val authority: String) : JupyterRuntimeSettings

data class ManagedJupyterServerNotebookSessionSettings(val jupyterServerExecution: JupyterServerExecution) : JupyterRuntimeSettings

class JupyterRuntimeService(private val project: Project) {
  private val sessionFiles = ConcurrentHashMap<VirtualFile, VirtualFile>()
  private val variables = ConcurrentHashMap<VirtualFile, XValueChildrenList>()

  fun variables(file: VirtualFile): XValueChildrenList? = variables[file]

  /** What a kernel reports: the notebook's variables are kept, then announced on the project bus. */
  fun reportVariables(file: VirtualFile, values: XValueChildrenList) {
    variables[file] = values
    project.messageBus.syncPublisher(JupyterRuntimeProcessListener.TOPIC).notebookSessionEnvironmentUpdated(file, values)
  }

  /** The cells of [file] run in the session of [sessionFile] (a console runs in its notebook's). */
  internal fun runInSessionOf(file: VirtualFile, sessionFile: VirtualFile) { sessionFiles[file] = sessionFile }

  /** A remote notebook runs in a session on its server; a project notebook on its module's managed server while one runs. */
  fun getRuntime(file: VirtualFile): JupyterRuntimeSettings? {
    val notebook = sessionFiles[file] ?: file
    if (notebook is JupyterRemoteVirtualFile) return JupyterNotebookSessionSettings(notebook.remotePath.authority)
    val module = ProjectFileIndex.getInstance(project).getModuleForFile(notebook) ?: return null
    return SERVER_SERVICE.extensionList.firstOrNull()?.getCurrentExecution(JupyterManagedServerConfiguration(module))?.let(::ManagedJupyterServerNotebookSessionSettings)
  }

  companion object {
    private val SERVER_SERVICE = ExtensionPointName<JupyterManagedServerExecutionServiceProvider>("org.jetbrains.plugins.notebooks.jupyterServerService")
    fun getInstance(project: Project): JupyterRuntimeService = project.service()
  }
}
