/*
 * Calls updateCallback on the UI thread when any cell execution starts, or when the session
 * variables of the given notebook change. It subscribes itself to two project bus topics during
 * construction. It stays subscribed until dispose disconnects it.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBusConnection
import com.intellij.xdebugger.frame.XValueChildrenList

class JupyterConsoleVariableUpdateListener(
  project: Project,
  private val realNotebookVirtualFile: VirtualFile,
  private val updateCallback: () -> Unit
) : JupyterCellExecutionListener, JupyterRuntimeProcessListener, Disposable {

  /**
   * Connected without a parent disposable, so only dispose ends the subscription.
   */
  private val connection: MessageBusConnection = project.messageBus.connect()

  init {
    connection.subscribe(JupyterCellExecutionListener.TOPIC, this)
    connection.subscribe(JupyterRuntimeProcessListener.TOPIC, this)
  }

  /**
   * Only changes for this notebook trigger an update, and the values passed in are ignored; the
   * callback fetches its own data.
   */
  override fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
    if (virtualFile == realNotebookVirtualFile) {
      updateOnEdt()
    }
  }

  /**
   * Not filtered by file: an execution in any notebook of the project triggers an update.
   */
  override fun executionStarted(task: JupyterExecutionTask) {
    updateOnEdt()
  }

  override fun dispose() {
    connection.disconnect()
  }

  private fun updateOnEdt() {
    // invokeLater queues the callback onto the event dispatch thread, so bus events from any
    // thread are safe to pass on.
    ApplicationManager.getApplication().invokeLater { updateCallback() }
  }
}
