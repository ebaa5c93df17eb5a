/*
 * Shared paste logic for copying remote tree nodes into another remote directory; subclasses pick
 * the RemoteToRemoteCopyStrategyBase that performs each file or directory copy.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.py.ui.remote.JupyterRemoteCompositeNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteFileNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteLoadingNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project

internal sealed class MultipleRemoteFilesToRemoteDirCommandBase(
  project: Project,
  protected val itemsToPaste: Collection<JupyterRemoteNode>,
  protected val remoteTargetDirectory: JupyterRemotePath,
) : PasteCommand(project) {
  protected abstract val strategy: RemoteToRemoteCopyStrategyBase

  override fun doExecute() {
    try {
      itemsToPaste.forEach { remoteNode ->
        when (remoteNode) {
          is JupyterRemoteFileNode -> {
            // Files use name!!, so a file node is expected to have a name; directories use
            // nameOrAuthority instead.
            strategy.copyFile(remoteNode.remotePath, remoteNode.remotePath.name!!, remoteTargetDirectory)
          }
          is JupyterRemoteCompositeNode -> {
            strategy.copyDirectory(remoteNode.remotePath, remoteNode.remotePath.nameOrAuthority, remoteTargetDirectory)
          }
          is JupyterRemoteLoadingNode -> return
        }
      }
    }
    catch (ce: FileExistsHandler.CopyingCancelException) { /* no special handling is needed */
    }
  }
}
