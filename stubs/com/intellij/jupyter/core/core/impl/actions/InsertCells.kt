// Stand-in for the notebook core: inserts cell text into a notebook editor's document.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document

/** Inserts [text] before cell [index], or after the last cell when [index] is the number of cells. */
fun Document.insertCells(cellLines: NotebookCellLines, text: String, index: Int) {
  val intervals = cellLines.intervals
  if (index < intervals.size) {
    val offset = this.text.split('\n').take(intervals[index].lines.first).sumOf { it.length + 1 }
    insertString(offset, text + "\n")
  }
  else insertString(textLength, if (textLength == 0 || this.text.endsWith("\n")) text else "\n" + text)
}
