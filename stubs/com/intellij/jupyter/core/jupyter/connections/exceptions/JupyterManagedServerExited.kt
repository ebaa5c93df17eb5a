// Stand-in for the notebook core: the failure of a managed Jupyter server.
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.jupyter.connections.JupyterNotebookProcessHandler

class JupyterManagedServerExited(handler: JupyterNotebookProcessHandler?, cause: Exception? = null) :
  Exception("The managed Jupyter server has exited" + (cause?.message?.let { ": $it" } ?: ""), cause)
