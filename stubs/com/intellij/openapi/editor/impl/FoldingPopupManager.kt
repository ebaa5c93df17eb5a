// Stand-in for the host IDE: folding popups (there are none).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor

object FoldingPopupManager {
  fun disableForEditor(editor: Editor) {}
}
