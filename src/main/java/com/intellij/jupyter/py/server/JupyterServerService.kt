/*
 * Declares the service that starts, stops and looks up managed Jupyter server executions for a
 * configuration, plus its extension point and accessor.
 */
package com.intellij.jupyter.py.server

import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.Job

interface JupyterServerService : JupyterManagedServerExecutionServiceProvider {
  /**
   * Settings default to null, which lets the implementation pick the SDK on its own.
   */
  fun startManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration,
                         settings: ManagedServerJupyterModuleConnectionSettings? = null): JupyterServerExecution

  fun stopManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration): Job

  companion object {
    val EP: ExtensionPointName<JupyterServerService> = ExtensionPointName.create("org.jetbrains.plugins.notebooks.jupyterServerService")

    /**
     * Returns the first registered extension; first() throws NoSuchElementException when none is
     * registered.
     */
    @JvmStatic
    val instance: JupyterServerService
      get() = EP.extensionList.first()
  }
}
