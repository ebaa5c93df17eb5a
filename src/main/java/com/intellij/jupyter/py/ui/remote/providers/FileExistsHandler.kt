/*
 * Declares how a copy into a remote Jupyter location decides whether to go on when a file with the
 * same name may already exist. It also provides a helper that checks for that file through the
 * remote contents API. The helper returns UNKNOWN whenever the lookup cannot be made, so callers
 * can tell an unanswered check apart from a real NO.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.DirectoryModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.LeafContentsApiModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.getFileNode
import com.intellij.jupyter.py.remote.vfs.getFileContentsApi
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project

internal interface FileExistsHandler {
    fun canProceedWithRemoteFile(remoteTargetDir: JupyterRemotePath, fileName: String): Boolean

    fun shouldOverwriteExistingFile(targetDir: String, fileName: String): Boolean

    var fileExistsUserAnswer: RemoteJupyterOverwriteChoice

    class CopyingCancelException : RuntimeException("Canceled by user")

    companion object {
        fun create(project: Project): FileExistsHandler = ProjectFileExistsHandler(project)
    }
}

internal fun isRemoteFileExists(remoteDirectory: JupyterRemotePath, fileName: String): RemoteFileExistsCheckResult {
    // A missing contents API and a null node for the target path both short-circuit to UNKNOWN.
    val nodeToPasteInto =
        remoteDirectory.getFileContentsApi()?.let { getFileNode(it, remoteDirectory.jupyterPath, true) } ?: return RemoteFileExistsCheckResult.UNKNOWN
    return when (nodeToPasteInto) {
        is DirectoryModel -> if (nodeToPasteInto.content!!.any { it.name == fileName }) RemoteFileExistsCheckResult.YES else RemoteFileExistsCheckResult.NO
        is LeafContentsApiModel -> if (nodeToPasteInto.name == fileName) RemoteFileExistsCheckResult.YES else RemoteFileExistsCheckResult.NO
    }
}
