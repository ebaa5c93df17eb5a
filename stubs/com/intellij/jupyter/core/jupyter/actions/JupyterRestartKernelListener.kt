// Stand-in for the notebook core: cell run modes and the kernel restart topic.
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.util.messages.Topic

enum class CellRunMode { RUN }

fun interface JupyterRestartKernelListener {
  fun inActionPerformed(notebookFile: BackedNotebookVirtualFile)

  companion object {
    val TOPIC = Topic.create("Jupyter kernel restart", JupyterRestartKernelListener::class.java)
  }
}
