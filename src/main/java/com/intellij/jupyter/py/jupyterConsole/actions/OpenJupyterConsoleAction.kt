/*
 * Actions for the Jupyter console. One opens the console for a selected .ipynb file. One restarts
 * a console's kernel and shows the console again. One writes the console's history notebook to a
 * file under the project's folder. The open action reads its notebook from the event's data. The
 * other two act on the console view they were constructed with and go through
 * JupyterConsoleService to show consoles.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.JupyterRestartKernelListener
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path

/**
 * Opens the Jupyter console of the selected notebook.
 */
class OpenJupyterConsoleAction : DumbAwareAction() {
  /**
   * The extension check is exact and case-sensitive, so "a.IPYNB" gives null and disables the
   * action.
   */
  private fun notebook(e: AnActionEvent) = e.getData(LangDataKeys.VIRTUAL_FILE)?.takeIf { it.extension == "ipynb" }

  override fun update(e: AnActionEvent) = e.presentation.setEnabledAndVisible(e.project != null && notebook(e) != null)

  override fun actionPerformed(e: AnActionEvent) {
    // Returns quietly when the event no longer carries a notebook or a project at perform time.
    val file = notebook(e) ?: return
    service<JupyterConsoleService>().showConsoleViewContent(e.project ?: return, BackedNotebookVirtualFile.create(file))
  }
}

class JupyterConsoleRestartAction(private val consoleView: JupyterConsoleView) : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val notebook = consoleView.realNotebookVirtualFile
    // The console and the variables tab of the notebook close on this.
    ApplicationManager.getApplication().messageBus.syncPublisher(JupyterRestartKernelListener.TOPIC).inActionPerformed(notebook)
    // After the listeners have closed the console, it is shown again for the same real notebook.
    service<JupyterConsoleService>().showConsoleViewContent(consoleView.project, notebook)
  }
}

/**
 * Saves the history (the console's temporary notebook) as a notebook file; a relative name is taken from the project's folder.
 */
class JupyterConsoleSaveDocumentAction(private val consoleView: JupyterConsoleView) : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val history = consoleView.tempNotebookVirtualFile ?: return
    val project = consoleView.project
    val name = Messages.showInputDialog(project, JupyterRemoteBundle.message("Jupyter.console.save.message"),
                                        JupyterRemoteBundle.message("Jupyter.console.save.title"), null,
                                        consoleView.realNotebookVirtualFile.file.nameWithoutExtension + "-console.ipynb", null, null, null)
      ?.trim()?.takeIf { it.isNotEmpty() } ?: return
    // Example: "out" becomes out.ipynb and "out.ipynb" stays as it is. An absolute name replaces
    // the base path, because Path.resolve returns an absolute argument unchanged.
    val path = Path.of(project.basePath).resolve(if (name.endsWith(".ipynb")) name else "$name.ipynb")
    // Files.writeString with default options creates the file, or truncates and overwrites an
    // existing one.
    Files.writeString(path, history.notebook.json)
    // The refresh makes the newly written file known to the virtual file system.
    LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())
  }
}
