// Stand-in for the Python plug-in: how a Python console's input is parsed.
package com.jetbrains.python.parsing.console

class PythonConsoleData {
  fun setIPythonEnabled(enabled: Boolean) {}
}
