// Stand-in for the Python plug-in: completion in the Python console.
package com.jetbrains.python.console.completion

import com.intellij.openapi.util.Key

object PythonConsoleAutopopupBlockingHandler { @JvmField val REPL_KEY = Key.create<Any>("PYTHON_REPL_EDITOR") }
