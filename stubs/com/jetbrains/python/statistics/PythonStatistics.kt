// Stand-in for the Python plug-in: usage statistics fields of a Python SDK.
package com.jetbrains.python.statistics

import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.PythonLanguage
import java.io.File

val PYTHON_VERSION = StringEventField("python_version")
val PYTHON_IMPLEMENTATION = StringEventField("python_implementation")
val EXECUTION_TYPE = StringEventField("execution_type")
val INTERPRETER_TYPE = StringEventField("interpreter_type")

fun Sdk.getPythonSpecificInfo(): List<EventPair<*>> {
  val version = versionString.orEmpty()
  val both = "$version ${homePath.orEmpty()}".lowercase()
  val venv = homePath?.let { File(it).absoluteFile.parentFile?.parentFile?.resolve("pyvenv.cfg")?.isFile } == true
  // Execution type is always reported as local here, whereas the plug-in reports the interpreter's
  // actual target.
  return listOf(
    EventFields.Language with PythonLanguage.INSTANCE,
    PYTHON_VERSION with Regex("\\d+\\.\\d+").find(version)?.value,
    PYTHON_IMPLEMENTATION with (listOf("PyPy", "Jython", "IronPython").firstOrNull { it.lowercase() in both } ?: "CPython"),
    EXECUTION_TYPE with "local",
    INTERPRETER_TYPE with (if (venv) "virtualenv" else "regular"))
}
