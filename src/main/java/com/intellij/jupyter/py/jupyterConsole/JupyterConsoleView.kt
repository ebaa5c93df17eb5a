/*
 * Runs Python code in a console whose history is a Jupyter notebook editor: each submitted snippet
 * becomes a code cell appended to the history viewer's backed notebook, and that cell is then run
 * through JupyterRunner against the real notebook. The constructor installs history, marks the
 * console file as an IPython console, builds the panel layout and styles both editors. showPanel
 * clears the history, adds a banner cell and runs it before returning the tab content. The
 * variables panel is rebuilt after each executeCode call and whenever its update listener fires.
 * Cells must be added before executeLastCell, because it always runs the last interval of the
 * history viewer.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.insertCells
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterConsoleCustomizer
import com.intellij.jupyter.core.jupyter.JupyterSyntaxHighlighter
import com.intellij.jupyter.core.jupyter.JupyterTemplateEditorHighlighter
import com.intellij.jupyter.core.jupyter.actions.CellRunMode
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.py.variables.PythonJupyterVarsToolWindowPanel
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.FoldingPopupManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.OnePixelDivider
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.ui.JBSplitter
import com.intellij.ui.border.CustomLineBorder
import com.intellij.ui.content.Content
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.console.PyCodeExecutor
import com.jetbrains.python.console.PyConsoleRootType
import com.jetbrains.python.console.PyConsoleUtil
import com.jetbrains.python.console.PythonConsoleView
import com.jetbrains.python.console.completion.PythonConsoleAutopopupBlockingHandler
import com.jetbrains.python.parsing.console.PythonConsoleData
import java.util.Locale

/**
 * Combines a language console with a code executor; realNotebookVirtualFile is the notebook that
 * cells are run against and that the variables panel reads.
 */
@Suppress("UnstableApiUsage")
class JupyterConsoleView(project: Project,
                         title: String,
                         val realNotebookVirtualFile: BackedNotebookVirtualFile) : LanguageConsoleImpl(
  project,
  JupyterBundle.message("tab.title.JupyterConsole", title),
  PythonLanguage.getInstance()), PyCodeExecutor {
  val myJupyterConsoleActionHandler: JupyterConsoleActionHandler

  private lateinit var myScheme: EditorColorsScheme
  private lateinit var jupyterConsolePanel: JupyterConsolePanel
  /**
   * Backed notebook file behind the history viewer, or null when that viewer's file is not backed;
   * executeLastCell force-unwraps it.
   */
  val tempNotebookVirtualFile: BackedNotebookVirtualFile?
  val historyController : ConsoleHistoryController

  /**
   * Fixed to true, so init always builds the split layout and the plain center-component branch is
   * not taken.
   */
  private val showVariablesPanel: Boolean = true
  private var variablesPanel: PythonJupyterVarsToolWindowPanel? = null
  private var variableUpdateListener: JupyterConsoleVariableUpdateListener? = null

  init {
    // The history controller gets an empty id and this console, and must be installed before the
    // editors are styled.
    historyController = ConsoleHistoryController(PyConsoleRootType.getInstance(), "", this)
    historyController.install()
    myScheme = historyViewer.colorsScheme

    tempNotebookVirtualFile = historyViewer.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
    val pdata = PythonConsoleData()
    pdata.setIPythonEnabled(true)
    // Marks the console's own file as a Python console with IPython enabled, so Python console
    // features treat the input as IPython code.
    virtualFile.putUserData(PythonConsoleView.CONSOLE_KEY, true)
    virtualFile.putUserData(PyConsoleUtil.PYTHON_CONSOLE_DATA, pdata)

    FoldingPopupManager.disableForEditor(historyViewer)

    // When the history is backed, the input editor is pointed at the notebook's origin file.
    tempNotebookVirtualFile?.originFile?.let {
      consoleEditor.setFile(it)
    }

    myJupyterConsoleActionHandler = JupyterConsoleActionHandler(this)
    jupyterConsolePanel = JupyterConsolePanel(this)
    // The panel is disposed together with this view.
    Disposer.register(this, jupyterConsolePanel)

    if (showVariablesPanel) {
      setSplitPanel()
    }
    else {
      jupyterConsolePanel.setMainPanel(createCenterComponent())
    }

    configureHistoryEditor()
    configureConsoleEditor()
  }

  private fun setSplitPanel() {
    variablesPanel = PythonJupyterVarsToolWindowPanel(project, realNotebookVirtualFile).also { variablesPanel ->
      variablesPanel.initVariablesView()
      Disposer.register(this, variablesPanel)
    }
    // The listener receives updateVariablesPanel as a callback, so variable changes for the real
    // notebook rebuild the panel.
    variableUpdateListener = JupyterConsoleVariableUpdateListener(project, realNotebookVirtualFile.file, ::updateVariablesPanel).also { variableUpdateListener ->
      Disposer.register(this, variableUpdateListener)
    }
    // In this horizontal splitter the proportion 0.6666667 gives the console two thirds of the
    // width and the variables panel one third.
    val splitPanel = JBSplitter(false, 0.6666667f).also { splitter ->
      splitter.setFirstComponent(createCenterComponent())
      splitter.setSecondComponent(variablesPanel)
      splitter.setShowDividerControls(true)
      splitter.setHonorComponentsMinimumSize(true)
    }
    jupyterConsolePanel.setMainPanel(splitPanel)
    repaint()
    revalidate()
  }

  /**
   * Takes the history editor from JupyterConsoleService's last notebook file and throws
   * IllegalStateException when there is no such file or no editor is created.
   */
  override fun doCreateHistoryEditor(): EditorEx {
    val jupyterEditor = service<JupyterConsoleService>().lastNotebookVirtualFile?.let {
      service<JupyterConsoleService>().createConsoleHistoryEditor(project, it)
    }
    if (jupyterEditor == null) {
      throw IllegalStateException("JupyterConsoleView: Jupyter Editor not found")
    }
    // Undo is off for the history document, so appended cells can't be undone from it.
    UndoUtil.disableUndoFor(jupyterEditor.editor.document)
    return jupyterEditor.editor as EditorEx
  }

  fun showPanel(): Content {
    createInitialCellAndExecute()

    return jupyterConsolePanel.createContent()
  }

  /**
   * Does nothing when the history is not a backed notebook, because cells could not then be added
   * or run.
   */
  private fun createInitialCellAndExecute() {
    if (tempNotebookVirtualFile == null) return

    // Both documents are cleared inside a write action and an undo-transparent action, so the
    // clear leaves no undo step.
    ApplicationManager.getApplication().runWriteAction {
      CommandProcessor.getInstance().runUndoTransparentAction {
        historyViewer.document.setText("")
        consoleEditor.document.setText("")
      }
    }
    val documentManager = PsiDocumentManager.getInstance(project)
    // The cleared history document is committed so the cell lines see an empty notebook before the
    // banner cell is added.
    documentManager.commitDocument(historyViewer.document)
    addNewCell(STARTING_STRING)
    executeLastCell()
  }

  private fun configureHistoryEditor() {
    applyHistoryEditorSettings()
    // Turns off daemon highlighting for the history file; colouring comes from the template
    // highlighter set just before.
    val historyPsiFile = PsiDocumentManager.getInstance(project).getPsiFile(historyViewer.document)
    if (historyPsiFile != null) {
      val daemonCodeAnalyzer = DaemonCodeAnalyzer.getInstance(project)
      daemonCodeAnalyzer.setHighlightingEnabled(historyPsiFile, false)
    }
    JupyterConsoleCustomizer.getInstance().addConsoleOutputInlayManager(historyViewer)
  }

  private fun applyHistoryEditorSettings(): EditorEx {
    historyViewer.setRendererMode(true)
    val highlighter = JupyterSyntaxHighlighter()
    historyViewer.setHighlighter(JupyterTemplateEditorHighlighter(highlighter,
                                                                  historyViewer.getProject(),
                                                                  tempNotebookVirtualFile?.file,
                                                                  myScheme))
    historyViewer.putUserData(ConsoleViewUtil.EDITOR_IS_CONSOLE_HISTORY_VIEW, true)
    historyViewer.settings.setLineMarkerAreaShown(true)
    historyViewer.settings.setLineNumbersShown(false)
    historyViewer.settings.setAdditionalPageAtBottom(true)
    historyViewer.settings.setUseSoftWraps(true)
    return historyViewer
  }

  private fun configureConsoleEditor(): EditorEx {
    consoleEditor.setColorsScheme(JupyterConsoleColorScheme(myScheme))
    consoleEditor.setPlaceholder(JupyterBundle.message("toolwindow.console.prompt.placeholder"))
    consoleEditor.setShowPlaceholderWhenFocused(true)
    consoleEditor.component.border = CustomLineBorder(OnePixelDivider.BACKGROUND, 1, 0, 0, 0)
    consoleEditor.settings.setLineMarkerAreaShown(true)
    // A fresh marker object under the REPL key tags this editor for the console autopopup handler.
    consoleEditor.putUserData(PythonConsoleAutopopupBlockingHandler.REPL_KEY, Any())
    return consoleEditor
  }

  /**
   * Appends a code cell at the end of the editor's notebook. It logs an error and returns when the
   * editor, its backed file or the view provider is missing, and it returns silently when no edit
   * helper or cell text is produced.
   */
  fun addNewCell(code: String, editor: Editor? = historyViewer) {
    // Add new cell at the end of the file
    if (editor == null) {
      LOG.error("Jupyter Editor not found")
      return
    }
    val virtualFile: VirtualFile? = (editor as? EditorEx)?.virtualFile
    val jupyterVirtualFile: BackedNotebookVirtualFile = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: run {
      LOG.error("Virtual File for Jupyter Console Editor not found")
      return
    }
    val viewProvider = PsiManager.getInstance(project).findViewProvider(jupyterVirtualFile.file) ?: run {
      LOG.error("View Provider for Jupyter Console Editor file not found")
      return
    }
    val cellType = NotebookCellLines.CellType.CODE
    // The command name comes from the cell type: CODE is lowercased to "code", and its first
    // letter is titlecased to give "Code".
    val message: String = JupyterBundle.message("add.cell.command.name", cellType.name.lowercase()
      .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() })
    val helper = NotebookCellLinesEditHelper.get(editor)
    val text = helper?.makeCell(code, cellType) ?: return
    WriteCommandAction.writeCommandAction(project, viewProvider.getPsi(JupyterLanguage.INSTANCE)).withName(message).run<Nothing> {
      // The insert index is the current cell count, so a notebook with 3 cells gets the new cell
      // at index 3, after the last one; the editor then scrolls to the end.
      editor.document.insertCells(NotebookCellLines.get(editor), text, jupyterVirtualFile.notebook.cellsCount())
      val lastPoint = editor.offsetToLogicalPosition(editor.document.textLength)
      editor.scrollingModel.scrollTo(lastPoint, ScrollType.CENTER)
    }
    // The document is committed so the new cell is visible in PSI before executeLastCell reads the
    // intervals.
    PsiDocumentManager.getInstance(project).commitDocument(editor.document)
  }

  /**
   * Runs the last interval of the history viewer, which right after addNewCell is the cell just
   * added; it throws when there are no intervals or no backed file.
   */
  private fun executeLastCell() {
    val editor = historyViewer
    val lastCell = NotebookCellLines.get(editor).intervals.last()
    // A pointer is created for the interval, which is the form JupyterRunner.runCells takes.
    val point = NotebookIntervalPointerFactory.get(editor).create(lastCell)
    JupyterRunner.runCells(project, listOf(point), editor, tempNotebookVirtualFile!!, CellRunMode.RUN, realNotebookVirtualFile)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  /**
   * Returns null when the split layout was not built and there is no panel.
   */
  private fun updateVariablesPanel(): Unit? {
    return variablesPanel?.rebuildView()
  }

  companion object {
    private const val STARTING_STRING = "print(get_ipython().banner)"
    private val LOG = Logger.getInstance(JupyterConsoleView::class.java)
  }

  /**
   * Ignores null, empty or whitespace-only code. trimIndent removes the shared indent, so "  a\n
   * b" becomes "a\nb" before the cell is added and run.
   */
  override fun executeCode(code: String?, e: Editor?) {
    if (code.isNullOrBlank()) return
    addNewCell(code.trimIndent())
    executeLastCell()
    // The panel is rebuilt straight after the run is started, in addition to rebuilds from the
    // variable update listener.
    updateVariablesPanel()
  }

  /**
   * Returns the panel's stored content, unlike showPanel, which creates the content and runs the
   * banner cell.
   */
  fun getContent(): Content {
    return jupyterConsolePanel.content
  }
}
