// Stand-in for the host IDE: documents and text editors.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

interface Document : UserDataHolder {
  val text: String
  val textLength: Int
  fun setText(text: CharSequence)
  fun insertString(offset: Int, s: CharSequence)
  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
}

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private val buffer = StringBuilder(text)
  override val text: String get() = synchronized(this) { buffer.toString() }
  override val textLength: Int get() = synchronized(this) { buffer.length }
  override fun setText(text: CharSequence) = edit { buffer.setLength(0); buffer.append(text) }
  override fun insertString(offset: Int, s: CharSequence) = edit { buffer.insert(offset, s) }
  private fun edit(change: () -> Unit) = synchronized(this) { change() }
  // Offsets at which lines start; a trailing line break starts an empty last line.
  private fun lineStarts(): List<Int> = synchronized(this) { listOf(0) + buffer.indices.filter { buffer[it] == '\n' }.map { it + 1 } }
  override fun getLineNumber(offset: Int) = lineStarts().indexOfLast { it <= offset }
  override fun getLineStartOffset(line: Int) = lineStarts()[line]
  override fun toString() = "Document(${textLength} chars)"
}

class LogicalPosition(line: Int, column: Int)

enum class ScrollType { CENTER }

interface ScrollingModel {
  fun scrollTo(pos: LogicalPosition, scrollType: ScrollType)
}

interface EditorSettings {
  /**
   * These settings are accepted and dropped, unlike IntelliJ's editor, which applies them to its
   * view.
   */
  fun setLineMarkerAreaShown(value: Boolean) {}
  fun setLineNumbersShown(value: Boolean) {}
  fun setAdditionalPageAtBottom(value: Boolean) {}
  fun setUseSoftWraps(value: Boolean) {}
}

interface Editor : UserDataHolder {
  val document: Document
  fun getProject(): Project?
  val scrollingModel: ScrollingModel
  fun offsetToLogicalPosition(offset: Int): LogicalPosition
  val component: JComponent
  val contentComponent: JComponent
  val settings: EditorSettings
}

private class EditorImpl(override val document: Document, private val project: Project?, private var file: VirtualFile?) :
  JPanel(BorderLayout()), EditorEx, UserDataHolder by UserDataHolderBase() {
  private var scheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme
  override fun getProject() = project
  override val scrollingModel = object : ScrollingModel {
    // Scrolling does nothing here, unlike IntelliJ, which moves the editor's view to the position.
    override fun scrollTo(pos: LogicalPosition, scrollType: ScrollType) {}
  }
  override fun offsetToLogicalPosition(offset: Int): LogicalPosition =
    document.getLineNumber(offset).let { LogicalPosition(it, offset - document.getLineStartOffset(it)) }
  override val component: JComponent get() = this
  override val contentComponent: JComponent get() = this
  override val settings = object : EditorSettings {}
  override val virtualFile: VirtualFile? get() = file
  override fun setFile(file: VirtualFile) { this.file = file }
  override val colorsScheme: EditorColorsScheme get() = scheme
  override fun setColorsScheme(scheme: EditorColorsScheme) { this.scheme = scheme }
  override fun setRendererMode(value: Boolean) {}
  override fun setHighlighter(highlighter: EditorHighlighter) {}
  override fun setPlaceholder(text: CharSequence?) {}
  override fun setShowPlaceholderWhenFocused(value: Boolean) {}
}

class EditorFactory private constructor() {
  fun createEditor(document: Document, project: Project?, file: VirtualFile?): EditorEx = EditorImpl(document, project, file)
  /**
   * Releasing does nothing here, unlike IntelliJ, which disposes the editor and frees its
   * resources.
   */
  fun releaseEditor(editor: Editor) {}

  companion object {
    private val instance = EditorFactory()
    fun getInstance() = instance
  }
}
