/*
 * Makes the overwrite decision for copies into a remote Jupyter directory by asking the user in a
 * dialog and remembering "all" answers. canProceedWithRemoteFile first checks remotely whether the
 * file exists. It prompts through shouldOverwriteExistingFile only when a clash is confirmed, and
 * aborts with an error notification when existence cannot be determined. fileExistsUserAnswer is
 * shared by all calls on one instance, so SKIP_ALL or OVERWRITE_ALL applies to each later file
 * without asking again.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.refactoring.RefactoringBundle

internal class ProjectFileExistsHandler(private val project: Project) : FileExistsHandler {
    /**
     * The SKIP default, like a stored OVERWRITE, falls through to the dialog on the next clash.
     */
    override var fileExistsUserAnswer: RemoteJupyterOverwriteChoice = RemoteJupyterOverwriteChoice.SKIP

    override fun shouldOverwriteExistingFile(targetDir: String, fileName: String): Boolean {
        return when (fileExistsUserAnswer) {
            RemoteJupyterOverwriteChoice.SKIP_ALL -> false
            RemoteJupyterOverwriteChoice.OVERWRITE_ALL -> true
            else -> {
                // The dialog runs on the UI thread and blocks the calling thread until the user
                // answers.
                when (invokeAndWaitIfNeeded {
                    RemoteJupyterOverwriteChoice.askUser(
                        project, targetDir, fileName, RefactoringBundle.message("copy.handler.copy.files.directories"), true
                    )
                }) {
                    // Only the "all" answers are written back. For example, choosing OVERWRITE_ALL
                    // here makes later calls return true at once.
                    RemoteJupyterOverwriteChoice.SKIP_ALL -> {
                        fileExistsUserAnswer = RemoteJupyterOverwriteChoice.SKIP_ALL
                        false
                    }

                    RemoteJupyterOverwriteChoice.OVERWRITE_ALL -> {
                        fileExistsUserAnswer = RemoteJupyterOverwriteChoice.OVERWRITE_ALL
                        true
                    }

                    // Single-file answers are not stored, so the next clash asks again.
                    RemoteJupyterOverwriteChoice.OVERWRITE -> true
                    RemoteJupyterOverwriteChoice.SKIP -> false
                }
            }
        }
    }

    override fun canProceedWithRemoteFile(remoteTargetDir: JupyterRemotePath, fileName: String): Boolean {
        // Once OVERWRITE_ALL is chosen, the remote lookup is skipped entirely.
        if (fileExistsUserAnswer == RemoteJupyterOverwriteChoice.OVERWRITE_ALL) return true
        return when (isRemoteFileExists(remoteTargetDir, fileName)) {
            RemoteFileExistsCheckResult.YES -> shouldOverwriteExistingFile(remoteTargetDir.jupyterPath, fileName)
            RemoteFileExistsCheckResult.NO -> true
            // An undeterminable status is not treated as absent. The user is told which full path
            // failed, and no boolean is returned.
            RemoteFileExistsCheckResult.UNKNOWN -> {
                notifyError(
                    JupyterRemoteBundle.message(
                        "Jupyter.remote.unknown.remote.file.status.copying.aborted", remoteTargetDir.resolve(fileName).fullPath
                    )
                )
                throw FileExistsHandler.CopyingCancelException()
            }
        }
    }

    private fun notifyError(@NlsContexts.NotificationContent content: String) {
        // The notification goes to the group registered under this id, shown for this handler's
        // project.
        NotificationGroupManager.getInstance().getNotificationGroup("DS Notifications").createNotification(content, NotificationType.ERROR)
            .notify(project)
    }
}
