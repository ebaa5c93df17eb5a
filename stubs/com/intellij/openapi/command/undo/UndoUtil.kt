// Stand-in for the host IDE: undo settings (there is no undo here).
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

object UndoUtil {
  fun disableUndoFor(document: Document) {}
}
