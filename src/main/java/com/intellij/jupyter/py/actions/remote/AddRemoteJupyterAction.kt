/*
 * Asks for a Jupyter server URL in an input dialog, verifies it in a background coroutine and, on
 * success, adds it as a connection for the current project. The dialog's UrlValidator keeps OK
 * from accepting text that JupyterUrlUtils cannot parse as an http or https URL, while
 * verifyJupyterUrl does the further check off the UI thread.
 */
package com.intellij.jupyter.py.actions.remote

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.connections.management.JupyterServerUtils
import com.intellij.jupyter.py.remote.verifyJupyterUrl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddRemoteJupyterAction : AnAction(), DumbAware {
  companion object {
    const val ID = "AddRemoteJupyter"

    /**
     * Fails with an error rather than returning null when no action is registered under ID.
     */
    fun getInstance(): AnAction {
      return ActionManager.getInstance().getAction(ID) ?: error("Failed to get action id=$ID")
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val validator = UrlValidator()
    val url = Messages.showInputDialog(project, JupyterRemoteBundle.message("Jupyter.remote.add.dialog.message"), JupyterRemoteBundle.message("Jupyter.remote.add.dialog.title"), null, null, validator, null, JupyterRemoteBundle.message("Jupyter.remote.add.dialog.comment")
    ) ?: return

    launchBackground {
      val connectionSettings = try {
        verifyJupyterUrl(url)
      }
      catch (t: Throwable) {
        val message = t.toPresentableText()
        // Dialogs must be shown on the EDT, so the message text is built in the background and
        // only the dialog call is switched over.
        withContext(Dispatchers.EDT) {
          writeIntentReadAction {
            Messages.showErrorDialog(project, message, JupyterRemoteBundle.message("Jupyter.remote.add.dialog.error.title"))
          }
        }
        return@launchBackground
      }
      JupyterServerUtils.addJupyterConnection(project, connectionSettings)
    }
  }
}
