// Stand-in for the notebook core: the variables view of a notebook.
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.server.ui.getJupyterToolWindow
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JTextArea

object JupyterNotebookToolWindowSelector {
  fun getAvailableToolWindow(project: Project, file: BackedNotebookVirtualFile): ToolWindow? = project.getJupyterToolWindow()
}

object NotebookVarsToolWindowPanelProvider {
  fun getAvailableToolWindowPanel(project: Project, file: BackedNotebookVirtualFile) = JupyterVarsToolWindowPanel(project, file)
}

/** Shows the variables its notebook's kernel reported last. */
open class JupyterVarsToolWindowPanel(private val project: Project, private val notebookFile: BackedNotebookVirtualFile) : JPanel(BorderLayout()), Disposable {
  private val area = JTextArea().also { add(it) }
  var shownText: String = ""
    private set
  val shouldBeAddedOnTopLevel = true

  fun createPanelContent(): Content =
    ContentFactory.getInstance().createContent(this, notebookFile.file.name, false).also { Disposer.register(it, this) }

  fun showInitMessage() = show("Variables will be shown after the kernel reports them")
  fun showRemoteWarning() = show("Variables are not shown for notebooks on a remote Jupyter server")
  open fun rebuildView() = show(JupyterRuntimeService.getInstance(project).variables(notebookFile.file)?.let { v -> (0 until v.size()).joinToString("\n") { "${v.getName(it)} = ${v.getValue(it).presentation}" } }
                                  ?.ifEmpty { null } ?: "No variables")

  private fun show(text: String) {
    shownText = text
    area.text = text
    // This stub also prints every shown text to standard output, which the real panel does not do.
    println("[variables ${notebookFile.file.name}] $text")
  }

  override fun dispose() {}
}
