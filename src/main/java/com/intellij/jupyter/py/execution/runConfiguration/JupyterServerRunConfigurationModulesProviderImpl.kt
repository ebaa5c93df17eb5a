/*
 * Returns the project's modules for a Jupyter server run configuration, leaving out every module
 * that the remote ephemeral module manager reports as registered.
 */
package com.intellij.jupyter.py.execution.runConfiguration

import com.intellij.jupyter.core.jupyter.execution.runConfiguration.JupyterServerRunConfigurationModulesProvider
import com.intellij.jupyter.py.remote.modules.JupyterRemoteEphemeralModuleManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

class JupyterServerRunConfigurationModulesProviderImpl : JupyterServerRunConfigurationModulesProvider {
  override fun getModules(project: Project): Collection<Module> {
    val modules = ModuleManager.getInstance(project).modules
    val remoteModuleManager = JupyterRemoteEphemeralModuleManager.getInstance(project)
    // Filtering keeps the order of the module array, and an empty list comes back when every
    // module is registered.
    return modules.filterNot {
      remoteModuleManager.isModuleRegistered(it)
    }
  }
}
