/*
 * Helpers for Jupyter servers. One registers a configured remote server in the project's
 * connection settings. The other builds the command line that starts a managed notebook server on
 * a target environment. That command runs the SDK's interpreter with `-m jupyter`, or bare
 * `jupyter` when there is no SDK home path, and always adds `notebook --no-browser`. It is
 * returned together with the environment that the request prepares.
 */
package com.intellij.jupyter.py.connections.management

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.settings.ClassicManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.rootManager
import com.intellij.openapi.projectRoots.Sdk

object JupyterServerUtils {
  fun addJupyterConnection(project: Project, settings: ConfiguredServerJupyterModuleConnectionSettings) {
    JupyterConnectionParametersSettings.getInstance(project).addRemoteServer(settings)
  }
}

fun TargetEnvironmentRequest.createJupyterStartCommandLine(
  indicator: ProgressIndicator,
  managedServerConfiguration: JupyterManagedServerConfiguration,
  settings: ClassicManagedServerJupyterModuleConnectionSettings?,
  pythonSdk: Sdk?,
  project: Project,
): Pair<TargetEnvironment, TargetedCommandLine> {
  val commandLine = TargetedCommandLineBuilder(this).apply {
    val python = pythonSdk?.homePath
    if (python != null) {
      setExePath(python)
      // Example: a home path of /usr/bin/python3 gives `/usr/bin/python3 -m jupyter notebook
      // --no-browser`.
      addParameters("-m", "jupyter")
    }
    else {
      // Without an SDK the server is whatever `jupyter` the local PATH offers.
      setExePath("jupyter")
    }
    addParameters("notebook", "--no-browser")
    // The working directory is the module's first content root. A module without content roots
    // falls back to the project's base path, which can itself be null.
    setWorkingDirectory(managedServerConfiguration.module.rootManager.contentRoots.firstOrNull()?.path ?: project.basePath)
  }.build()
  return prepareEnvironment(TargetProgressIndicator.EMPTY) to commandLine
}
