// Stand-in for the notebook core: its texts, console helpers and the offer to remove a failing server.
package com.intellij.jupyter.core.jupyter

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.text.MessageFormat

object JupyterBundle {
  private val texts = mapOf(
    "tab.title.JupyterConsole" to "Jupyter Console: {0}",
    "toolwindow.console.prompt.placeholder" to "Type code and press Shift+Enter to run it",
    "add.cell.command.name" to "Add {0} Cell",
  )

  fun message(key: String, vararg params: Any): String = MessageFormat.format(texts[key] ?: key, *params)
}

class JupyterConsoleCustomizer {
  /** Cell outputs are not rendered in the history editor. */
  fun addConsoleOutputInlayManager(editor: Editor) {}

  companion object {
    private val instance = JupyterConsoleCustomizer()
    fun getInstance() = instance
  }
}

object JupyterConsoleUtil {
  val JUPYTER_CONSOLE_KEY: Key<Boolean> = Key.create("JUPYTER_CONSOLE_KEY")
}

class JupyterSyntaxHighlighter

class JupyterTemplateEditorHighlighter(highlighter: JupyterSyntaxHighlighter, project: Project?, file: VirtualFile?, scheme: EditorColorsScheme) :
  EditorHighlighter()

/** After a failed transfer ([upload] or download), asks whether to remove the server and removes it from every open project on yes. */
fun ConfiguredServerJupyterModuleConnectionSettings.suggestRemovingConnection(upload: Boolean) {
  val message = "Could not ${if (upload) "upload to" else "download from"} the Jupyter server $authority. Remove this server?"
  if (invokeAndWaitIfNeeded { Messages.showYesNoDialog(null, message, "Jupyter Server Unavailable", null) } != Messages.YES) return
  ProjectManager.getInstance().openProjects.map { JupyterConnectionParametersSettings.getInstance(it) }
    .filter { it.getConnectionSettingsForAuthority(authority) != null }.forEach { it.removeRemoteServer(this) }
}
