// Stand-in for the notebook core: token authentication to a Jupyter server.
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

data class JupyterNotebookAuthHandler(val token: String?)
