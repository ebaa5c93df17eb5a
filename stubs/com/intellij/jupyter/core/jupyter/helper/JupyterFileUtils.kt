// Stand-in for the notebook core: notebook text for the indexers and the notebook editor key.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.util.indexing.FileContent
import java.lang.ref.WeakReference

val JUPYTER_EDITOR_KEY: Key<WeakReference<Editor>> = Key.create("JUPYTER_EDITOR_KEY")

object JupyterFileUtils {
  /** The code cells' source joined with newlines; null for a file that is not a readable notebook. */
  fun getSourceForIndex(content: FileContent): String? {
    if (!BackedNotebookVirtualFile.isBacked(content.file)) return null
    val json = BackedNotebookVirtualFile.readNotebook(content.content) ?: return null
    return BackedNotebookVirtualFile.cellsOf(json).filter { it.first == NotebookCellLines.CellType.CODE }.joinToString("\n") { it.second }
  }
}
