// Stand-in for the notebook core: the modules a Jupyter server run configuration may use.
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

interface JupyterServerRunConfigurationModulesProvider {
  fun getModules(project: Project): Collection<Module>

  companion object {
    val EP_NAME = ExtensionPointName<JupyterServerRunConfigurationModulesProvider>("org.jetbrains.plugins.notebooks.jupyterServerRunConfigurationModulesProvider")

    /** The modules offered to a run configuration: the first registered provider's, else all. */
    fun modulesFor(project: Project): Collection<Module> =
      EP_NAME.extensionList.firstOrNull()?.getModules(project) ?: ModuleManager.getInstance(project).modules.toList()
  }
}
