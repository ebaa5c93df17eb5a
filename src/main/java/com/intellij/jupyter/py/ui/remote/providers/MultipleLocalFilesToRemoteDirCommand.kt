/*
 * Paste command that copies a selection of local project files and folders into one remote Jupyter
 * directory, handing each item to LocalToRemoteCopyStrategy with itself as the file-exists
 * handler.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.core.jupyter.connections.getAnyConnectionSettingsForAuthority
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem
import java.io.IOException

internal class MultipleLocalFilesToRemoteDirCommand(
  project: Project,
  private val sourcePsiItems: Collection<PsiFileSystemItem>,
  private val targetDirectory: JupyterRemotePath
) : PasteCommand(project) {
  override val taskTitle = JupyterRemoteBundle.message("Jupyter.remote.copying.multiple", targetDirectory.nameOrAuthority)

  private val strategy = LocalToRemoteCopyStrategy(this)

  override fun doExecute() {
    try {
      try {
        // The first IOException stops the remaining items, since the catch sits outside the loop.
        sourcePsiItems.forEach { item ->
          when (item) {
            is PsiDirectory -> strategy.copyDirectory(item.virtualFile.toNioPath(), item.name, targetDirectory)
            else -> strategy.copyFile(item.virtualFile.toNioPath(), item.name, targetDirectory)
          }
        }
      }
      catch (e: IOException) {
        // Without connection settings for the authority the error is rethrown; otherwise the user
        // is offered to remove the connection and the failure is only logged.
        val connection = getAnyConnectionSettingsForAuthority(targetDirectory.authority) ?: throw e
        connection.suggestRemovingConnection(true)
        JupyterRemoteCopyPasteLog.LOG.warn("Unexpected exception for ${getAnyConnectionSettingsForAuthority(targetDirectory.authority)}", e)
      }
    }
    catch (ce: FileExistsHandler.CopyingCancelException) { /* no special handling is needed */
    }
  }
}
