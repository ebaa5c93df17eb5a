/*
 * Keeps one managed Jupyter server execution per configuration in a concurrent map. Starting is
 * synchronized and returns the stored execution while it has not finished. Otherwise a new
 * execution is stored before it starts, and the last callback given to startServer removes it
 * again, but only if it is still the stored one. Stopping launches an application-level coroutine
 * that awaits the execution's stop, or returns an already completed job when nothing is stored.
 * The Run-configuration subclass only overrides the hook called before start, so that the process
 * is shown in a Run console.
 */
package com.intellij.jupyter.py.server

import com.intellij.execution.ui.RunContentManager
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.JupyterNotebookProcessHandler
import com.intellij.jupyter.core.jupyter.connections.settings.ClassicManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.EmptyProgressIndicator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts managed servers directly, one execution per configuration.
 */
@Service
open class OldJupyterServerServiceImpl : JupyterServerService {
  private val executions = ConcurrentHashMap<JupyterManagedServerConfiguration, JupyterServerExecutionImpl>()

  override fun getCurrentExecution(managedServerConfiguration: JupyterManagedServerConfiguration): JupyterServerExecution? =
    executions[managedServerConfiguration]

  @Synchronized
  override fun startManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration,
                                  settings: ManagedServerJupyterModuleConnectionSettings?): JupyterServerExecution {
    // A server that is starting or running is the configuration's one; it is not started twice.
    executions[managedServerConfiguration]?.takeIf { it.state != JupyterServerFinished }?.let { return it }
    val execution = JupyterServerExecutionImpl()
    executions[managedServerConfiguration] = execution
    // Settings of any other type than the classic managed kind reach startServer as null.
    execution.startServer(managedServerConfiguration, settings as? ClassicManagedServerJupyterModuleConnectionSettings,
                          EmptyProgressIndicator(), { onBeforeStartNotify(managedServerConfiguration, it) }, {},
                          { executions.remove(managedServerConfiguration, execution) })
    return execution
  }

  /**
   * With no stored execution, CompletableDeferred(Unit) is already complete, so joining it returns
   * at once.
   */
  override fun stopManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration): Job =
    executions[managedServerConfiguration]?.let { NotebookDisposable.forApp.launch { it.stopServer().await() } } ?: CompletableDeferred(Unit)

  protected open fun onBeforeStartNotify(configuration: JupyterManagedServerConfiguration, handler: JupyterNotebookProcessHandler) {}
}

/**
 * The same servers, with their process output shown in a Run console.
 */
@Service
class JupyterServerServiceViaRunConfigurations : OldJupyterServerServiceImpl() {
  /**
   * Every managed server's process handler is shown under the same fixed tab title.
   */
  override fun onBeforeStartNotify(configuration: JupyterManagedServerConfiguration, handler: JupyterNotebookProcessHandler) =
    RunContentManager.getInstance(configuration.module.project).showRunContent("Jupyter Server", handler)
}
