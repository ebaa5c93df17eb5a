/*
 * Runs a paste operation as a background task whose title each subclass supplies: run() calls
 * doExecute() off the UI thread and reports an IncorrectOperationException in an error dialog,
 * while other exceptions are not caught here. Handling of files that already exist is delegated to
 * FileExistsHandler.create(project).
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.CommonBundle
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.util.IncorrectOperationException

internal sealed class PasteCommand(protected val project: Project) : Runnable, FileExistsHandler by FileExistsHandler.create(project) {

  override fun run() {
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, taskTitle) {
      override fun run(indicator: ProgressIndicator) {
        try {
          doExecute()
        }
        catch (err: IncorrectOperationException) {
          // Dialogs must be shown on the UI thread, not on the background task's thread.
          invokeLater {
            Messages.showErrorDialog(project, err.message, CommonBundle.message("title.error"))
          }
        }
      }
    })
  }

  protected abstract val taskTitle: String
  protected abstract fun doExecute()
}
