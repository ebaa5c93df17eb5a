// Stand-in for the Python plug-in: the Python console.
package com.jetbrains.python.console

import com.intellij.execution.console.ConsoleRootType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.python.parsing.console.PythonConsoleData

interface PyCodeExecutor { fun executeCode(code: String?, e: Editor?) }

class PyConsoleRootType private constructor() : ConsoleRootType("py", "Python Console") {
  companion object {
    private val INSTANCE = PyConsoleRootType()
    @JvmStatic fun getInstance(): PyConsoleRootType = INSTANCE
  }
}

object PyConsoleUtil { @JvmField val PYTHON_CONSOLE_DATA = Key.create<PythonConsoleData>("PYTHON_CONSOLE_DATA") }

/**
 * Key holder only; the Python plug-in's is a console view class.
 */
object PythonConsoleView { @JvmField val CONSOLE_KEY = Key.create<Boolean>("PYTHON_CONSOLE_KEY") }
