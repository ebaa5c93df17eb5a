// Stand-in for the notebook core: runs notebook cells (there is no kernel: each run is recorded and announced).
package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellRunMode
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object JupyterRunner {
  /** The source of every cell run so far. */
  val runs: MutableList<String> = CopyOnWriteArrayList()

  /**
   * The mode is not used and nothing reaches a kernel. Cell sources are only printed and added to
   * runs, and then executionStarted is published once.
   */
  fun runCells(project: Project, cells: List<NotebookIntervalPointer>, editor: Editor, file: BackedNotebookVirtualFile,
               mode: CellRunMode, realFile: BackedNotebookVirtualFile? = null) {
    val lines = editor.document.text.split('\n')
    cells.mapNotNull { it.get() }.forEach {
      val source = NotebookCellLines.sourceOf(lines, it)
      runs += source
      println("[run cell] $source")
    }
    realFile?.let { JupyterRuntimeService.getInstance(project).runInSessionOf(file.file, it.file) }
    project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionStarted(JupyterExecutionTask(file, realFile ?: file))
  }
}
