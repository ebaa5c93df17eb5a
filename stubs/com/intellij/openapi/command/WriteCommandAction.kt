// Stand-in for the host IDE: commands (named, undoable groups of edits).
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class CommandProcessor private constructor() {
  fun runUndoTransparentAction(action: Runnable) = action.run()

  companion object {
    private val instance = CommandProcessor()
    fun getInstance() = instance
  }
}

class WriteCommandAction private constructor() {
  class Builder internal constructor() {
    fun withName(name: String) = this
    /** Runs the block as a write action on the UI thread. */
    fun <E : Throwable> run(action: () -> Unit) = ApplicationManager.getApplication().runWriteAction { action() }
  }

  companion object {
    fun writeCommandAction(project: Project, vararg files: PsiFile?) = Builder()
  }
}
