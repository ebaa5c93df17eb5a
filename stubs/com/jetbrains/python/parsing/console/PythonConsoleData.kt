// Stand-in for the Python plug-in: how a Python console's input is parsed.
package com.jetbrains.python.parsing.console

class PythonConsoleData {
  private var iPython = false
  val isIPythonEnabled get() = iPython
  fun setIPythonEnabled(enabled: Boolean) { iPython = enabled }
}
