/*
 * Glue for the Jupyter console. It holds an execute handler that passes console input to the
 * view's executeCode, a color scheme that delegates everything to a base scheme, and a provider of
 * notebook editors for the history. It also registers a listener that reacts when a managed server
 * finishes. The listener looks up the file's console only when the finished state arrives, and
 * does so on the EDT through invokeLater.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.execution.console.BaseConsoleExecuteActionHandler
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

/**
 * The base handler has already put the text into the console's history and clears the input after this.
 */
class JupyterConsoleActionHandler(private val consoleView: JupyterConsoleView) : BaseConsoleExecuteActionHandler(false) {
  override fun execute(text: String, console: LanguageConsoleImpl) = consoleView.executeCode(text, null)
}

class JupyterConsoleColorScheme(base: EditorColorsScheme) : EditorColorsScheme by base

class JupyterConsoleHistoryEditorProvider {
  fun createJupyterFileEditor(project: Project, file: BackedNotebookVirtualFile): FileEditor = JupyterFileEditor.create(project, file)
}

fun addJupyterServerStateListener(settings: JupyterRuntimeSettings,
                                  file: BackedNotebookVirtualFile,
                                  consoles: Map<BackedNotebookVirtualFile, JupyterConsoleView>,
                                  onServerFinished: (JupyterConsoleView) -> Unit) {
  // Only sessions on a managed server have a server execution to watch, so any other settings
  // register nothing.
  if (settings !is ManagedJupyterServerNotebookSessionSettings) return
  // `consoles` is read when the server finishes, not now. The caller's map has to be the live one
  // it keeps updating, or consoles opened later are never found.
  settings.jupyterServerExecution.addStateListener { state ->
    if (state is JupyterServerFinished) invokeLater { consoles[file]?.let(onServerFinished) }
  }
}
