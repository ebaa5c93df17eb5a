// Stand-in for the notebook core: managed (local) Jupyter servers.
package com.intellij.jupyter.core.jupyter.server

import com.intellij.execution.target.TargetEnvironment
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution

interface JupyterManagedServerExecutionServiceProvider {
  fun getCurrentExecution(managedServerConfiguration: JupyterManagedServerConfiguration): JupyterServerExecution?
}

enum class ManagedServerKind {
  LEGACY, EXTENDED, RUN_CONF;

  companion object {
    /** The setting `jupyter.managed.server.kind`, LEGACY by default. */
    fun get() = entries.firstOrNull { it.name.equals(System.getProperty("jupyter.managed.server.kind"), ignoreCase = true) } ?: LEGACY
  }
}

fun TargetEnvironment.jupyterServerPresentableName(url: String) =
  "Managed Jupyter Server at $url" + (request.configuration?.let { " on $it" } ?: "")
