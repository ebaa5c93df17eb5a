// Stand-in for the host IDE: the extended editor interface.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.vfs.VirtualFile

interface EditorEx : Editor {
  val virtualFile: VirtualFile?
  fun setFile(file: VirtualFile)
  val colorsScheme: EditorColorsScheme
  fun setColorsScheme(scheme: EditorColorsScheme)
  fun setRendererMode(value: Boolean)
  fun setHighlighter(highlighter: EditorHighlighter)
  fun setPlaceholder(text: CharSequence?)
  fun setShowPlaceholderWhenFocused(value: Boolean)
}
