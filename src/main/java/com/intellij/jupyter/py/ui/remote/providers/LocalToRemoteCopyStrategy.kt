/*
 * Copies local files and directory trees into a Jupyter remote directory through the remote
 * file-contents API. copyDirectory creates the remote directory first and then recurses, sending
 * each regular file to copyFile, which asks the FileExistsHandler before writing anything.
 * Notebooks that the IDE holds as a backed notebook are sent as notebook JSON; everything else is
 * streamed byte for byte.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.remote.vfs.getFileContentsApi
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

internal class LocalToRemoteCopyStrategy(private val fileExistsHandler: FileExistsHandler) {
  fun copyFile(localFilePath: Path, newRemoteFileName: String, remoteTargetDir: JupyterRemotePath) {
    // A false answer skips only this file; the caller's loop goes on with the next item.
    if (!fileExistsHandler.canProceedWithRemoteFile(remoteTargetDir, newRemoteFileName)) return
    val remoteTargetFile = remoteTargetDir.resolve(newRemoteFileName)
    // Without a contents API for the target path the file is skipped silently.
    val fileContentsApi = remoteTargetFile.getFileContentsApi() ?: return

    val notebookJson = localFilePath.getVirtualFile()?.let { BackedNotebookVirtualFile.takeIfBacked(it) }?.notebook?.json

    // Notebooks backed by an in-memory model are written as notebook JSON, other files as raw bytes.
    if (notebookJson != null) {
      fileContentsApi.writeNotebook(remoteTargetFile.jupyterPath, notebookJson)
    }
    else {
      fileContentsApi.fileWriter(remoteTargetFile.jupyterPath).use { writer ->
        localFilePath.getVirtualFile()?.inputStream?.use { it.copyTo(writer) } ?: run {
          JupyterRemoteCopyPasteLog.LOG.error("Virtual file for $localFilePath is 'null' while copying it to remote server")
        }
      }
    }
  }

  fun copyDirectory(localDirPath: Path, newRemoteDirName: String, remoteTargetDir: JupyterRemotePath) {
    // The directory itself is never checked with the handler; only the files inside it are.
    val remoteDirPath = remoteTargetDir.resolve(newRemoteDirName).also { createRemoteDirectory(it) }
    // Entries that are neither directories nor regular files are ignored.
    Files.list(localDirPath).use { children ->
      children.forEach { child ->
        if (child.isDirectory()) {
          copyDirectory(child, child.name, remoteDirPath)
        }
        else if (child.isRegularFile()) {
          copyFile(child, child.name, remoteDirPath)
        }
      }
    }
  }

  private fun Path.getVirtualFile(): VirtualFile? {
    return VirtualFileManager.getInstance().findFileByNioPath(this)
  }
}
