/*
 * Builds the tool window panel for a Jupyter console. A vertical action toolbar sits on the west
 * side, and the editor panel passed to setMainPanel fills the center. The toolbar's execute,
 * restart, history and save actions all target the console editor component. createContent wraps
 * the panel in a Content titled after the notebook file, and disposing the panel also disposes the
 * console view.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.execution.console.ConsoleExecuteAction
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterConsoleRestartAction
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterConsoleSaveDocumentAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.JBColor
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class JupyterConsolePanel(private val consoleView: JupyterConsoleView) : SimpleToolWindowPanel(true), Disposable {
  private val notebookFile : BackedNotebookVirtualFile
  private val executeAction: AnAction
  /**
   * Assigned only by createContent, so reading it before that call throws
   * UninitializedPropertyAccessException.
   */
  lateinit var content: Content

  init {
    this.notebookFile = consoleView.realNotebookVirtualFile

    // Ctrl+Enter and Shift+Enter run the console input, but only while focus is inside the console
    // editor component.
    executeAction = ConsoleExecuteAction(consoleView, consoleView.myJupyterConsoleActionHandler)
    executeAction.registerCustomShortcutSet(CustomShortcutSet.fromString("control ENTER",
      "shift ENTER"), consoleView.consoleEditor.component)

    add(createActionToolBar(), BorderLayout.WEST)
  }

  fun setMainPanel(jupyterEditorPanel: JComponent) {
    add(jupyterEditorPanel, BorderLayout.CENTER)
  }

  fun createContent(): Content {
    val contentFactory = ContentFactory.getInstance()
    content = contentFactory.createContent(this, JupyterBundle.message("tab.title.JupyterConsole", notebookFile.file.name), true)
    // Registering the content as a child of this panel ties its lifetime to the panel, and
    // setShouldDisposeContent lets the content be disposed when it is removed.
    content.component = this
    content.setShouldDisposeContent(true)
    Disposer.register(this, content)
    return content
  }

  /**
   * The order of this list sets the toolbar order: execute, restart, history browsing, then save.
   */
  private fun createActionsGroup(): DefaultActionGroup {
    val order = ArrayList<AnAction>()
    order.add(executeAction)

    val consoleRestartAction = JupyterConsoleRestartAction(consoleView)
    // Restart reuses whatever shortcut the IDE assigns to the Rerun action, active only within the
    // console editor.
    consoleRestartAction.registerCustomShortcutSet(ActionUtil.getShortcutSet("Rerun"),
      consoleView.consoleEditor.component)
    order.add(consoleRestartAction)

    val browseHistoryLines = consoleView.historyController.browseHistory
    order.add(browseHistoryLines)

    order.add(JupyterConsoleSaveDocumentAction(consoleView))

    val actions = DefaultActionGroup()
    actions.addAll(order)
    return actions
  }

  private fun createActionToolBar(): JPanel {
    val actionsPanel = JPanel(BorderLayout())
    val actionManager = ActionManager.getInstance()
    val actionsToolbar = actionManager.createActionToolbar(NAME,
      createActionsGroup(), false)
    // Targeting the console editor makes the toolbar actions take their data context from the
    // editor instead of from the panel.
    actionsToolbar.targetComponent = consoleView.consoleEditor.component
    actionsToolbar.component.border = IdeBorderFactory.createBorder(JBColor.border(), 4)

    actionsPanel.add(actionsToolbar.component, BorderLayout.WEST)
    return actionsPanel
  }

  /**
   * Disposing the panel disposes the console view, and the content registered in createContent is
   * disposed as this panel's child.
   */
  override fun dispose() {
    Disposer.dispose(consoleView)
  }

  companion object {
    private const val NAME: String = "JupyterConsolePanel"
  }
}
