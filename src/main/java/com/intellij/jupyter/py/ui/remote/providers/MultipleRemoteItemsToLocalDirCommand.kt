/*
 * Paste command that downloads selected remote files and folders into a local project directory
 * using RemoteToLocalCopyStrategy, with itself as the file-exists handler. After the loop it
 * refreshes the local VFS so the new files show up in the project.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.core.jupyter.connections.getAnyConnectionSettingsForAuthority
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.ui.remote.JupyterRemoteCompositeNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteFileNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteLoadingNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDirectory
import java.io.IOException

internal class MultipleRemoteItemsToLocalDirCommand(
  project: Project,
  private val itemsToCopy: Collection<JupyterRemoteNode>,
  private val localPasteDirectory: PsiDirectory
) : PasteCommand(project) {
  override val taskTitle = JupyterRemoteBundle.message("Jupyter.remote.copying.multiple", localPasteDirectory.virtualFile.path)

  private val strategy = RemoteToLocalCopyStrategy(this)

  override fun doExecute() {
    // The strategy writes through java.io.File, so the PSI directory is converted once up front.
    val localPasteDirectoryFile = localPasteDirectory.virtualFile.toNioPath().toFile()
    // IOException is caught per item, so the other items are still tried after a failure. A
    // loading node is skipped.
    itemsToCopy.forEach { itemToCopy ->
      try {
        when (itemToCopy) {
          is JupyterRemoteFileNode -> strategy.copyFile(itemToCopy.remotePath, itemToCopy.remotePath.name!!, localPasteDirectoryFile)
          is JupyterRemoteCompositeNode -> strategy.copyDirectory(itemToCopy.remotePath, itemToCopy.remotePath.nameOrAuthority, localPasteDirectoryFile)
          is JupyterRemoteLoadingNode -> return@forEach
        }
      }   catch (e: IOException) {
        // With no connection settings for the item's authority the exception escapes and ends the
        // loop; otherwise removal of the connection is suggested and the item is only logged.
        val connection = getAnyConnectionSettingsForAuthority(itemToCopy.remotePath.authority) ?: throw e
        connection.suggestRemovingConnection(false)
        JupyterRemoteCopyPasteLog.LOG.warn("Unexpected exception for ${getAnyConnectionSettingsForAuthority(itemToCopy.remotePath.authority)}", e)
      }
    }
    // Asynchronous, recursive refresh with reloaded children; it is skipped if an exception,
    // including a cancel, leaves the loop.
    VfsUtil.markDirtyAndRefresh(true, true, true, localPasteDirectory.virtualFile)
  }
}
