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

class TargetedCommandLine(val exePath: String, val parameters: List<String>, val workingDirectory: String?, val environmentVariables: Map<String, String>) {
  fun collectCommandsSynchronously() = listOf(exePath) + parameters
}

class TargetedCommandLineBuilder(val request: TargetEnvironmentRequest) {
  private var exePath = ""
  private var workingDirectory: String? = null
  private val parameters = ArrayList<String>()
  private val env = LinkedHashMap<String, String>()
  fun setExePath(path: String) { exePath = path }
  fun addParameter(p: String) { parameters += p }
  fun addParameters(vararg p: String) { parameters += p }
  fun setWorkingDirectory(dir: String) { workingDirectory = dir }
  fun addEnvironmentVariable(name: String, value: String) { env[name] = value }
  fun build() = TargetedCommandLine(exePath, parameters.toList(), workingDirectory, env.toMap())
}

class FullPathOnTarget(val path: String)
