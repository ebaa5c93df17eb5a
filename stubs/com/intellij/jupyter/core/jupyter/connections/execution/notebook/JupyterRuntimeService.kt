// Stand-in for the notebook core: the runtime each notebook runs on.
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import java.util.concurrent.ConcurrentHashMap

sealed interface JupyterRuntimeSettings

object JupyterNotebookOfflineSettings : JupyterRuntimeSettings

/** A session on the remote server at [authority]. */
data class JupyterNotebookSessionSettings(val authority: String) : JupyterRuntimeSettings

data class ManagedJupyterServerNotebookSessionSettings(val jupyterServerExecution: JupyterServerExecution) : JupyterRuntimeSettings

class JupyterRuntimeService(private val project: Project) {
  private val runtimes = ConcurrentHashMap<VirtualFile, JupyterRuntimeSettings>()
  private val variables = ConcurrentHashMap<VirtualFile, XValueChildrenList>()

  fun variables(file: VirtualFile): XValueChildrenList? = variables[file]

  /** What a kernel reports: the notebook's variables are kept, then announced on the project bus. */
  fun reportVariables(file: VirtualFile, values: XValueChildrenList) {
    variables[file] = values
    project.messageBus.syncPublisher(JupyterRuntimeProcessListener.TOPIC).notebookSessionEnvironmentUpdated(file, values)
  }

  fun setRuntime(file: VirtualFile, runtime: JupyterRuntimeSettings?) {
    if (runtime == null) runtimes.remove(file) else runtimes[file] = runtime
  }

  /** What was set for [file], else the project's running managed server, else null. */
  fun getRuntime(file: VirtualFile): JupyterRuntimeSettings? = runtimes[file] ?: ModuleManager.getInstance(project).modules.firstOrNull()?.let { module ->
    SERVER_SERVICE.extensionList.firstOrNull()?.getCurrentExecution(JupyterManagedServerConfiguration(module))?.let(::ManagedJupyterServerNotebookSessionSettings)
  }

  companion object {
    private val SERVER_SERVICE = ExtensionPointName<JupyterManagedServerExecutionServiceProvider>("org.jetbrains.plugins.notebooks.jupyterServerService")
    fun getInstance(project: Project): JupyterRuntimeService = project.service()
  }
}
