// Stand-in for the Python plug-in: where Python interpreters run and their output filters.
package com.jetbrains.python.run

import com.intellij.execution.filters.Filter
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class PythonTargetInterpreter(val targetEnvironmentRequest: TargetEnvironmentRequest)

object PythonInterpreterTargetEnvironmentFactory {
  // Every SDK here is a local interpreter.
  @JvmStatic fun findPythonTargetInterpreter(sdk: Sdk, project: Project) = PythonTargetInterpreter(LocalTargetEnvironmentRequest())
}

class PythonTracebackFilter(project: Project) : Filter
