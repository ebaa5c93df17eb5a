// Stand-in for the host IDE: the refactoring messages used by copy dialogs.
package com.intellij.refactoring

import java.text.MessageFormat

object RefactoringBundle {
  private val texts = mapOf(
    "copy.files.copy.file.0" to "Copy file {0}",
    "copy.files.new.name.label" to "New name:",
    "name.is.not.a.valid.file.name" to "Name is not a valid file name",
    "copy.files.to.directory.label" to "To directory:",
    "copy.files.copy.title" to "Copy",
    "copy.handler.copy.files.directories" to "Copy Files and Directories",
    "copy.overwrite.button" to "Overwrite",
    "copy.skip.button" to "Skip",
    "copy.overwrite.for.all.button" to "Overwrite for All",
    "copy.skip.for.all.button" to "Skip for All",
    "dialog.message.file.already.exists.in.directory" to "File {0} already exists in directory {1}")

  /**
   * Keys missing from this map come back as the key itself, with no parameters filled in.
   */
  fun message(key: String, vararg params: Any): String = texts[key]?.let { MessageFormat.format(it, *params) } ?: key
}
