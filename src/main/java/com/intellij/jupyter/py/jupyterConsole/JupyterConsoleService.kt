/*
 * Keeps one Jupyter console per notebook and shows each one as a tab in the project's "Jupyter"
 * tool window. showConsoleViewContent reuses a stored console or builds a new one, records it,
 * adds its tab and focuses its editor. Closing a tab or a kernel restart ends in
 * removeConsoleView, which drops the console from the maps and disposes it. The removal method is
 * also handed to the server state listener. Tool-window listeners are attached when the first tab
 * is added and detached when the last tab goes, and isToolWindowListenersInit tracks this.
 * createConsoleHistoryEditor backs a console's history with a temporary .ipynb file that is mapped
 * to its real notebook.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.actions.JupyterRestartKernelListener
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JUPYTER_EDITOR_KEY
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.JBColor
import com.intellij.ui.SideBorder
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.python.run.PythonTracebackFilter
import java.lang.ref.WeakReference
import java.nio.file.Files

@Service
internal class JupyterConsoleService : Disposable {

  /**
   * Set by addToolWindowListeners and cleared when the last tab is removed, so createContent
   * subscribes only once for each tool window it gets.
   */
  private var isToolWindowListenersInit = false

  /**
   * Last used notebook for console.
   */
  var lastNotebookVirtualFile: BackedNotebookVirtualFile? = null

  /**
   * Keyed by the real notebook, so there is at most one console per notebook;
   * showConsoleViewContent relies on this to reuse a tab instead of opening a second one.
   */
  private val consoles: MutableMap<BackedNotebookVirtualFile, JupyterConsoleView> = HashMap()
  /**
   * Keyed by the temporary history file; filled in createConsoleHistoryEditor and emptied in
   * removeConsoleView.
   */
  private val editors: MutableMap<BackedNotebookVirtualFile, Editor> = HashMap()

  /**
   * Maps a console's own virtual file back to its notebook; filled in showConsoleViewContent and
   * read by getRealVirtualFileByConsoleFile.
   */
  private val consoleFileToRealVirtualFile: MutableMap<VirtualFile, BackedNotebookVirtualFile> = HashMap()

  /**
   * @key is temp file
   * @value is real notebook file
   */
  val realVirtualFiles: MutableMap<BackedNotebookVirtualFile, BackedNotebookVirtualFile> = HashMap()


  /**
   * A null notebook gives null without a map lookup.
   */
  fun getConsoleView(notebookFile: BackedNotebookVirtualFile?): JupyterConsoleView? {
    return notebookFile?.let { consoles[it] }
  }

  fun showConsoleViewContent(project: Project, notebookFile: BackedNotebookVirtualFile) {
    // An existing console keeps its tab and history: it is only shown and focused again.
    consoles[notebookFile]?.let {
      showAndFocusConsoleView(project, it)
      return
    }
    // createConsoleView stores the new console in consoles itself.
    val consoleView: JupyterConsoleView = createConsoleView(
      project,
      notebookFile.file.name,
      notebookFile
    )

    consoleFileToRealVirtualFile[consoleView.virtualFile] = notebookFile
    createContent(project, consoleView)
    requestFocus(consoleView)
  }

  /*
  Shows the Jupyter tool window, if present, and selects and focuses the given console in it.
   */
  fun showAndFocusConsoleView(project: Project, consoleView: JupyterConsoleView) {
    // If the tool window is not registered this does nothing, unlike getToolWindow, which throws.
    // Selection and focus run in the show callback, after the window is visible.
    ToolWindowManager.getInstance(project).getToolWindow(JUPYTER_TOOLWINDOW_ID)?.let { jupyterToolWindow ->
      jupyterToolWindow.show {
        jupyterToolWindow.contentManager.setSelectedContent(consoleView.getContent())
        requestFocus(consoleView)
      }
    }
  }

  /**
   * Does nothing when the notebook has no console.
   */
  private fun removeConsoleViewContent(notebookFile: BackedNotebookVirtualFile) {
    consoles[notebookFile]?.let {
      removeConsoleViewContent(it)
    }
  }

  /**
   * The maps are cleaned and the view disposed before the tab is removed; the true argument asks
   * the content manager to dispose the removed content too.
   */
  fun removeConsoleViewContent(consoleView: JupyterConsoleView) {
    val project = consoleView.project
    removeConsoleView(consoleView)
    getToolWindow(project).contentManager.removeContent(consoleView.getContent(), true)
  }

  /**
   * Throws IllegalStateException when no "Jupyter" tool window is registered, so every caller
   * assumes it exists.
   */
  private fun getToolWindow(project: Project): ToolWindow {
    val toolWindowManager = ToolWindowManager.getInstance(project)
    return toolWindowManager.getToolWindow(JUPYTER_TOOLWINDOW_ID)
           ?: error("Cannot get toolwindow $JUPYTER_TOOLWINDOW_ID")
  }

  private fun requestFocus(consoleView: JupyterConsoleView) {
    // The true flag makes this a forced focus request, so the console editor gets focus even if
    // another component would keep it.
    IdeFocusManager.getGlobalInstance().requestFocus(consoleView.consoleEditor.contentComponent, true)
  }

  private fun addToolWindowListeners(project: Project) {
    // The connection closes when the tool window is removed, or at the latest with this service.
    val busConnection = project.messageBus.connect(this)

    // Selecting a notebook editor selects that notebook's console tab; other editors, and
    // notebooks without a console, change nothing.
    busConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun selectionChanged(e: FileEditorManagerEvent) {
        (e.newEditor as? JupyterFileEditor)?.let { BackedNotebookVirtualFile.takeIfBacked(it.file) }?.let { virtualFile ->
          val toolWindow = getToolWindow(project)
          if (consoles.contains(virtualFile)) {
            consoles[virtualFile]?.getContent()?.let { content ->
              toolWindow.contentManager.setSelectedContent(content)
            }
          }
        }
      }
    })

    isToolWindowListenersInit = true

    // When the last tab goes, the tool window itself is removed and the listener state is reset.
    getToolWindow(project).contentManager.addContentManagerListener(object : ContentManagerListener {
      override fun contentRemoved(event: ContentManagerEvent) {
        val toolWindow = getToolWindow(project)
        if (toolWindow.contentManager.contentCount == 0) {
          toolWindow.remove()
          // The next createContent subscribes again, for the tool window it then gets.
          busConnection.disconnect()
          isToolWindowListenersInit = false
        }
      }
    })
  }

  /**
   * Listeners come first, so the very first tab is already covered by the removal handling.
   */
  private fun createContent(project: Project, consoleView: JupyterConsoleView) {
    if (!isToolWindowListenersInit)
      addToolWindowListeners(project)

    val content = consoleView.showPanel()
    val toolWindow = getToolWindow(project)
    toolWindow.contentManager.addContent(content)
    // One listener is added per console. It matches its own tab and removes itself with it.
    toolWindow.contentManager.addContentManagerListener(JupyterConsoleContentManagerListener(consoleView, toolWindow.contentManager))

    // The window is shown only when it is not already active, and then the new tab is selected.
    if (!toolWindow.isActive) {
      toolWindow.show()
    }
    toolWindow.contentManager.setSelectedContent(content)
  }

  private fun createConsoleView(
    project: Project,
    title: String,
    notebookFile: BackedNotebookVirtualFile,
  ): JupyterConsoleView {
    // Recorded before the view is built, so it always names the notebook of the most recently
    // created console.
    lastNotebookVirtualFile = notebookFile

    val newConsoleView = JupyterConsoleView(
      project = project,
      title = title,
      realNotebookVirtualFile = notebookFile
    ).also {
      consoles[notebookFile] = it
      // Registers a server state listener only when the notebook has a runtime; see
      // addServerStateListener.
      addServerStateListener(project, notebookFile)

      // This application-level connection lives as long as the console. On a kernel restart it
      // removes the console content for the notified item.
      val connection = ApplicationManager.getApplication().messageBus.connect(it)
      connection.subscribe(JupyterRestartKernelListener.TOPIC, JupyterRestartKernelListener {
        removeConsoleViewContent(it)
      })

      it.border = SideBorder(JBColor.border(), SideBorder.LEFT)

      // Python tracebacks in the console output are passed through the traceback filter for this
      // project.
      it.addMessageFilter(PythonTracebackFilter(project))
    }

    return newConsoleView
  }

  /**
   * A null view returns at once; otherwise every map entry for the view is dropped first, and the
   * view is disposed last.
   */
  private fun removeConsoleView(consoleView: JupyterConsoleView?) {
    consoleView ?: return

    consoleFileToRealVirtualFile.remove(consoleView.virtualFile)
    // This key is the same notebook that createConsoleView stored the console under.
    consoles.remove(consoleView.realNotebookVirtualFile)

    // The temporary history file keys both realVirtualFiles and editors, as in
    // createConsoleHistoryEditor.
    val tempFile = consoleView.tempNotebookVirtualFile
    realVirtualFiles.remove(tempFile)
    editors.remove(tempFile)

    Disposer.dispose(consoleView)
  }

  private fun addServerStateListener(
    project: Project,
    file: BackedNotebookVirtualFile
  ) {
    // The runtime is looked up by the notebook's underlying file; with no runtime, no listener is
    // added.
    val settings =
      JupyterRuntimeService.getInstance(project).getRuntime(file.file)
    if (settings != null) {
      addJupyterServerStateListener(settings, file, consoles, ::removeConsoleViewContent)
    }
  }

  fun getRealVirtualFileByConsoleFile(virtualFile: VirtualFile): BackedNotebookVirtualFile? {
    return consoleFileToRealVirtualFile[virtualFile]
  }

  fun createConsoleHistoryEditor(project: Project, notebookFile: BackedNotebookVirtualFile): TextEditor {
    // Creates an empty file in the system temp directory, named like jupyterConsole<random
    // digits>.ipynb.
    val path = Files.createTempFile(TEMP_FILE_NAME_PREFIX, TEMP_FILE_NAME_EXTENSION)
    // The !! fails if the virtual file system cannot find the file that was just created.
    val tempFile = LocalFileSystem.getInstance().findFileByNioFile(
      path
    )!!

    val tempNotebookVirtualFile = BackedNotebookVirtualFile.find(tempFile)
    tempNotebookVirtualFile?.let {
      // Lets the editor write to the temporary file's origin, even though it lies outside the
      // project.
      NonProjectFileWritingAccessProvider.allowWriting(listOf(it.originFile))
    }

    // The !! throws if the temp file is not a backed notebook; JUPYTER_CONSOLE_KEY marks the file
    // as console history.
    tempNotebookVirtualFile!!.also {
      realVirtualFiles[it] = notebookFile
    }.file.putUserData(JupyterConsoleUtil.JUPYTER_CONSOLE_KEY, true)


    val editor = JupyterConsoleHistoryEditorProvider().createJupyterFileEditor(
      project,
      tempNotebookVirtualFile
    ) as TextEditor

    // Held weakly, so this user data does not keep the editor alive.
    tempNotebookVirtualFile.file.putUserData(JUPYTER_EDITOR_KEY, WeakReference(editor.editor))

    editors[tempNotebookVirtualFile] = editor.editor

    return editor
  }

  /**
   * Only the maps are emptied here; the bus connection made with this service as parent closes
   * when the service is disposed.
   */
  override fun dispose() {
    consoles.clear()
    editors.clear()
    consoleFileToRealVirtualFile.clear()
    realVirtualFiles.clear()
  }

  /**
   * One instance per console; it reacts only to the removal of that console's own tab.
   */
  private inner class JupyterConsoleContentManagerListener(
    private val consoleView: JupyterConsoleView,
    private val contentManager: ContentManager
  ) : ContentManagerListener {

    override fun contentRemoved(event: ContentManagerEvent) {
      // A tab is matched by its content: the title, the notebook's file name, is not unique.
      if (event.content == consoleView.getContent()) {
        // It unregisters before cleanup, so later tab removals no longer reach a console that has
        // been disposed.
        contentManager.removeContentManagerListener(this)
        removeConsoleView(consoleView)
      }
    }
  }

  companion object {
    private const val TEMP_FILE_NAME_PREFIX = "jupyterConsole"
    private const val TEMP_FILE_NAME_EXTENSION = ".ipynb"
    private const val JUPYTER_TOOLWINDOW_ID = "Jupyter"
  }
}
