// Stand-in for the host IDE: language consoles (an input editor under a history viewer) and their history.
package com.intellij.execution.console

import com.intellij.execution.filters.Filter
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

open class LanguageConsoleImpl(val project: Project, val title: String, language: Language) : JPanel(BorderLayout()), Disposable {
  /**
   * This stub backs the console with a real temporary .py file on disk, whereas the IDE's console
   * uses an in-memory virtual file.
   */
  val virtualFile: VirtualFile = Files.createTempFile("console", ".py").let {
    it.toFile().deleteOnExit()
    LocalFileSystem.getInstance().findFileByNioFile(it)!!
  }
  val consoleEditor: EditorEx = EditorFactory.getInstance().createEditor(DocumentImpl(""), project, virtualFile)
  val historyViewer: EditorEx = doCreateHistoryEditor()

  protected open fun doCreateHistoryEditor(): EditorEx = EditorFactory.getInstance().createEditor(DocumentImpl(""), project, null)

  /**
   * The filter is ignored here, whereas the IDE's console applies message filters to the output it
   * prints.
   */
  fun addMessageFilter(filter: Filter) {}

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  protected fun createCenterComponent(): JComponent = JPanel(BorderLayout()).apply {
    add(historyViewer.component, BorderLayout.CENTER)
    add(consoleEditor.component, BorderLayout.SOUTH)
  }

  override fun dispose() {
    EditorFactory.getInstance().releaseEditor(consoleEditor)
    EditorFactory.getInstance().releaseEditor(historyViewer)
  }
}

open class BaseConsoleExecuteActionHandler(preserveMarkup: Boolean) {
  open fun runExecuteAction(console: LanguageConsoleImpl) {
    val document = console.consoleEditor.document
    val text = document.text
    ConsoleHistoryController.getController(console)?.addToHistory(text)
    execute(text, console)
    runWriteAction { document.setText("") }
  }

  protected open fun execute(text: String, console: LanguageConsoleImpl) {}
}

class ConsoleExecuteAction(private val console: LanguageConsoleImpl, private val handler: BaseConsoleExecuteActionHandler) : AnAction() {
  override fun actionPerformed(e: AnActionEvent) = handler.runExecuteAction(console)
}

open class ConsoleRootType(id: String, name: String)

class ConsoleHistoryController(rootType: ConsoleRootType, persistenceId: String, val console: LanguageConsoleImpl) {
  private val entries = CopyOnWriteArrayList<String>()

  /**
   * This stub prints the entries to stdout, whereas the IDE's action opens a popup to pick an
   * entry from.
   */
  val browseHistory: AnAction = object : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
      println("[history ${console.title}] ${entries.size} entries")
      entries.forEachIndexed { i, s -> println("[history ${console.title}] ${i + 1}: $s") }
    }
  }

  fun addToHistory(command: String) { if (command.isNotBlank()) entries += command }

  fun install() {
    controllers[console] = this
    Disposer.register(console) { controllers.remove(console) }
  }

  companion object {
    private val controllers = ConcurrentHashMap<LanguageConsoleImpl, ConsoleHistoryController>()
    fun getController(console: LanguageConsoleImpl): ConsoleHistoryController? = controllers[console]
  }
}
