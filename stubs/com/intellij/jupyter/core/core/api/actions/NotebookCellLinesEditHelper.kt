// Stand-in for the notebook core: builds the text of a new cell for a notebook editor.
package com.intellij.jupyter.core.core.api.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor

interface NotebookCellLinesEditHelper {
  fun makeCell(code: String, cellType: NotebookCellLines.CellType): String?

  companion object {
    private val percentFormat = object : NotebookCellLinesEditHelper {
      override fun makeCell(code: String, cellType: NotebookCellLines.CellType) = NotebookCellLines.textOf(listOf(cellType to code))
    }

    fun get(editor: Editor): NotebookCellLinesEditHelper? = percentFormat.takeIf { BackedNotebookVirtualFile.isNotebookDocument(editor.document) }
  }
}
