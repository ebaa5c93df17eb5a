/*
 * Shows a dialog asking what name a file should get when it is copied into a target directory. The
 * text field is bound to model.newName, and it starts with the original name selected up to its
 * last dot. Each edit is checked with the remote file system's name rule, and the target directory
 * is shown as a read-only label.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.refactoring.RefactoringBundle
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel

internal class AskNewNameDialog(
  project: Project,
  originalName: String,
  private val originalPath: String,
  private val targetDirectory: String,
) : DialogWrapper(project, false) {

  /**
   * Declared before the init block, so it already exists when init() builds the panel that binds
   * to it.
   */
  val model = AskNewNameModel(originalName)

  override fun createCenterPanel(): DialogPanel = panel {
    val leftCol = "leftCol"
    val rightCol = "rightCol"

    row {
      label(RefactoringBundle.message("copy.files.copy.file.0", originalPath)).bold()
    }
    row {
      label(RefactoringBundle.message("copy.files.new.name.label")).widthGroup(leftCol)
      // Bound first, so the field holds the original name when its selection is set below.
      val cell = textField()
        .bindText(model::newName)
        .focused()
      // Preselect the name without its extension
      cell.component.also { component ->
        val text = component.text
        // When the name has no dot, the whole name is selected: "data.csv" selects 0..4, and
        // "README" selects all six characters.
        component.select(0, text.substringBeforeLast(".").length)
      }
      cell.resizableColumn()
        .validationOnInput { f ->
          if (!JupyterRemoteFileSystem.getInstance().isValidName(f.text)) {
            error(RefactoringBundle.message("name.is.not.a.valid.file.name"))
          }
          else null
        }
        .widthGroup(rightCol)
    }
    row {
      label(RefactoringBundle.message("copy.files.to.directory.label")).widthGroup(leftCol)
      label(targetDirectory).widthGroup(rightCol)
    }
  }

  init {
    title = RefactoringBundle.message("copy.files.copy.title")
    init()
  }

}
