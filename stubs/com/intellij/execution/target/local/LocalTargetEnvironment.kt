// Stand-in for the host IDE: the local execution target (plain java.lang.Process).
package com.intellij.execution.target.local

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import java.io.File

class LocalTargetEnvironmentRequest : TargetEnvironmentRequest {
  override val configuration: TargetEnvironmentConfiguration? = null
  override fun prepareEnvironment(progressIndicator: TargetProgressIndicator) = LocalTargetEnvironment(this)
}

class LocalTargetEnvironment(override val request: LocalTargetEnvironmentRequest) : TargetEnvironment(request) {
  /**
   * Uses only the commands and working directory; the platform's local target also applies the
   * command line's environment variables.
   */
  override fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process =
    ProcessBuilder(commandLine.collectCommandsSynchronously()).apply {
      commandLine.workingDirectory?.let { directory(File(it)) }
    }.start()
}
