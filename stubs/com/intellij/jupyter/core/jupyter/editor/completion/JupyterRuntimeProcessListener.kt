// Stand-in for the notebook core: the topic on which a kernel reports its variables.
package com.intellij.jupyter.core.jupyter.editor.completion

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.frame.XValueChildrenList

interface JupyterRuntimeProcessListener {
  fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?)

  companion object {
    val TOPIC = Topic.create("Jupyter runtime process", JupyterRuntimeProcessListener::class.java)
  }
}
