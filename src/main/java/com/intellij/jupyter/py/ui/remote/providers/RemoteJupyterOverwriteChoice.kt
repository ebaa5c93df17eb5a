/*
 * Lists the four answers to a file-already-exists prompt and asks the user for one in a message
 * dialog whose button labels come from bundle keys. The button index the dialog returns is mapped
 * back by position in entries, so the order of the constants must match the order of the buttons.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.RefactoringBundle
import org.jetbrains.annotations.NonNls

enum class RemoteJupyterOverwriteChoice(@NonNls private val key: String) {
  OVERWRITE("copy.overwrite.button"),
  SKIP("copy.skip.button"),
  OVERWRITE_ALL("copy.overwrite.for.all.button"),
  SKIP_ALL("copy.skip.for.all.button");

  companion object {
    private fun getOptions(full: Boolean): List<String> {
      return if (full) {
        entries.map { getMessage(it) }
      }
      else {
        // Only the first two entries are offered, so indexes 0 and 1 still map to OVERWRITE and
        // SKIP.
        listOf(getMessage(OVERWRITE), getMessage(SKIP))
      }
    }

    private fun getMessage(choice: RemoteJupyterOverwriteChoice): String {
      return RefactoringBundle.message(choice.key)
    }

    /**
     * Asks the user if file should be overwritten.
     *
     * @return the chosen option, or [SKIP] if the dialog was dismissed.
     */
    fun askUser(project: Project, targetDirectory: String, fileName: String, title: String, includeAllCases: Boolean = true): RemoteJupyterOverwriteChoice {
      val message = RefactoringBundle.message("dialog.message.file.already.exists.in.directory", fileName, targetDirectory)
      val selection = Messages.showDialog(project, message, title, getOptions(includeAllCases).toTypedArray(), 0, Messages.getQuestionIcon())
      // A closed dialog returns -1, which getOrNull turns into SKIP.
      return entries.getOrNull(selection) ?: SKIP
    }
  }
}
