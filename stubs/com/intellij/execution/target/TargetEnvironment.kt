// Stand-in for the host IDE: execution targets, their requests and command lines.
package com.intellij.execution.target

import com.intellij.openapi.progress.ProgressIndicator

interface TargetEnvironmentRequest {
  val configuration: TargetEnvironmentConfiguration?
  fun prepareEnvironment(progressIndicator: TargetProgressIndicator): TargetEnvironment
}

interface TargetProgressIndicator {
  companion object { val EMPTY: TargetProgressIndicator = object : TargetProgressIndicator {} }
}

abstract class TargetEnvironmentConfiguration

abstract class TargetEnvironment(open val request: TargetEnvironmentRequest) {
  abstract fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process
}

class TargetedCommandLine(val exePath: String, val parameters: List<String>, val workingDirectory: String?) {
  fun collectCommandsSynchronously() = listOf(exePath) + parameters
}

/**
 * The request argument is ignored here, and unlike the platform's builder this one keeps no
 * environment variables, input file or charset.
 */
class TargetedCommandLineBuilder(request: TargetEnvironmentRequest) {
  private var exePath = ""
  private var workingDirectory: String? = null
  private val parameters = ArrayList<String>()
  fun setExePath(path: String) { exePath = path }
  fun addParameters(vararg p: String) { parameters += p }
  fun setWorkingDirectory(dir: String) { workingDirectory = dir }
  fun build() = TargetedCommandLine(exePath, parameters.toList(), workingDirectory)
}

class FullPathOnTarget(path: String)
