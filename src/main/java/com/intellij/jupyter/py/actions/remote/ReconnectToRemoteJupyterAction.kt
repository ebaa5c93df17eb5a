/*
 * Reconnects to the Jupyter server behind the selected remote file by removing that server's
 * connection settings and then adding the same settings back. The action is shown only for a
 * JupyterRemoteVirtualFile whose remote path is an authority, and its update runs on a background
 * thread.
 */
package com.intellij.jupyter.py.actions.remote

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.DumbAware

class ReconnectToRemoteJupyterAction : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Relies on update having enabled the action only when the selected file is a
    // JupyterRemoteVirtualFile.
    val virtualFile = e.getData(LangDataKeys.VIRTUAL_FILE) as JupyterRemoteVirtualFile
    val settings = JupyterConnectionParametersSettings.getInstance(project)
    val connectionSettings = settings.getConnectionSettingsForAuthority(virtualFile.remotePath.authority)
    // If no saved settings match the file's authority, the action does nothing.
    if (connectionSettings != null) {
      settings.removeRemoteServer(connectionSettings)
      settings.addRemoteServer(connectionSettings)
    }
  }

  override fun update(e: AnActionEvent) {
    val remoteFile = e.getData(LangDataKeys.VIRTUAL_FILE) as? JupyterRemoteVirtualFile
    if (remoteFile != null) {
      e.presentation.setEnabledAndVisible(remoteFile.remotePath.isAuthority)
    } else {
      e.presentation.setEnabledAndVisible(false)
    }
  }
}
