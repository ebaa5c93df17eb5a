// Stand-in for the host IDE: editor colour schemes (colours are not used).
package com.intellij.openapi.editor.colors

interface EditorColorsScheme

class EditorColorsManager private constructor() {
  val globalScheme: EditorColorsScheme = object : EditorColorsScheme {}

  companion object {
    private val instance = EditorColorsManager()
    fun getInstance() = instance
  }
}
