// Stand-in for the notebook core: identifies a notebook's session.
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

data class JupyterSessionPath(val file: BackedNotebookVirtualFile)
