/*
 * Reloads the selected remote Jupyter nodes from their server through the project's
 * JupyterRemoteNodeReloadService. update enables the action only when every selected navigatable
 * is a JupyterRemoteNode and no selected authority node is unreachable; actionPerformed then
 * passes all remote nodes on in one call.
 */
package com.intellij.jupyter.py.actions.remote

import com.intellij.jupyter.py.ui.remote.JupyterRemoteAuthorityNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNodeReloadService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

class ReloadFileFromServerAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.getData(CommonDataKeys.NAVIGATABLE_ARRAY)?.filterIsInstance<JupyterRemoteNode>()?.let {
      e.project?.service<JupyterRemoteNodeReloadService>()?.reloadNodes(it)
    }
  }

  override fun update(e: AnActionEvent) {
    val selectedFiles = e.getData(CommonDataKeys.NAVIGATABLE_ARRAY)
    if (selectedFiles == null) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    // One non-remote item or one unreachable server node hides the action for the whole selection;
    // an empty array passes this check and leaves it enabled.
    val anyDisabling = selectedFiles.any { it is JupyterRemoteAuthorityNode && !it.isReachable() || it !is JupyterRemoteNode }
    if (anyDisabling) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    e.presentation.setEnabledAndVisible(true)
  }
}
