/*
 * Keeps one variables tab per notebook session in the Jupyter tool window and switches its panel
 * between an init message, a rebuilt variable list and a remote-server warning. The two listener
 * classes receive execution starts and environment updates and hand them to the EDT. From there
 * the private reset, update and warning methods find the tool window, make sure a removal listener
 * is attached, and go through updateContent, which creates the tab on first use. The shared state
 * is sessionToContent. Entries are added when a tab is created and dropped only when the content
 * manager reports the tab's removal. Creating a tab also subscribes to kernel restarts and, for
 * managed servers, to server shutdown, and both of those remove the tab.
 */
package com.intellij.jupyter.py.variables.common

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteJupyterServerSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStateListener
import com.intellij.jupyter.core.jupyter.server.ui.getJupyterToolWindow
import com.intellij.jupyter.core.jupyter.variables.common.JupyterNotebookToolWindowSelector
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.core.jupyter.variables.introspect.JupyterIntrospectionManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.PlatformUtils
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.PythonLanguage
import com.intellij.jupyter.core.jupyter.actions.JupyterRestartKernelListener
import com.intellij.jupyter.core.jupyter.variables.common.NotebookVarsToolWindowPanelProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly

@Service(Service.Level.PROJECT)
class JupyterVarsToolWindowManager(val project: Project) : Disposable {
  internal class RuntimeProcessListener(private val project: Project) : JupyterRuntimeProcessListener {
    /**
     * Rebuilds the view after an environment update, but only for Python notebooks; the rebuild
     * runs on the EDT in the project's notebook coroutine scope.
     */
    override fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
      val backedVirtualFile = BackedNotebookVirtualFile.create(virtualFile)
      // A file with no notebook gives a null language, which is not Python, so it is skipped too.
      if (backedVirtualFile.notebookOrNull?.language != PythonLanguage.INSTANCE) return
      NotebookDisposable.forProject(project).launch(Dispatchers.EDT) {
        getInstance(project).updateVariablesView(backedVirtualFile)
      }
    }
  }

  internal class CellExecutionListener(private val project: Project) : JupyterCellExecutionListener {

    override fun executionStarted(task: JupyterExecutionTask) {
      // isEnabled gates only execution starts; environment updates still rebuild the view when it
      // is false.
      if (!isEnabled) return
      val jupyterVarsToolWindowManager = getInstance(project)
      // Remoteness is worked out on the calling thread, and only the panel change is posted to the
      // EDT.
      val isRemote = isRemoteJupyterServerSettings(project, task.notebookVirtualFile.file)
      ApplicationManager.getApplication().invokeLater(
        {
          // A remote session gets the warning instead of the init message.
          if (isRemote) {
            jupyterVarsToolWindowManager.showRemoteWarning(task.virtualFileForSession)
          }
          else {
            jupyterVarsToolWindowManager.resetVariablesView(task.virtualFileForSession)
          }
        },
        ModalityState.defaultModalityState()
      )
    }
  }

  /**
   * Keys are session paths built from the backed file, so two files that give equal paths share
   * one tab. The map is replaced, not mutated, in contentRemoved and dispose.
   */
  private var  sessionToContent: MutableMap<JupyterSessionPath, Content> = mutableMapOf()
  /**
   * Remembers the tool window that already has the removal listener.
   */
  private var contentListenerToolWindow: ToolWindow? = null
  private var introspectionManager = JupyterIntrospectionManager()

  private fun addContentListener(toolWindow: ToolWindow) {
    // The content listener is registered once per tool window however many updates run, and again
    // on a tool window that replaces a removed one.
    if (contentListenerToolWindow !== toolWindow) {
      toolWindow.contentManager.addContentManagerListener(JupyterVarsContentManagerListener(this))
      contentListenerToolWindow = toolWindow
    }
  }

  private fun resetVariablesView(virtualFile: BackedNotebookVirtualFile) {
    val toolWindow = JupyterNotebookToolWindowSelector.getAvailableToolWindow(project, virtualFile) ?: return
    addContentListener(toolWindow)
    // The content count is the insert index, so a new tab goes last; if the session already has a
    // tab, the index is ignored.
    updateContent(project, toolWindow, toolWindow.contentManager.contentCount, virtualFile, JupyterVarsToolWindowPanel::showInitMessage)
  }

  private fun updateVariablesView(virtualFile: BackedNotebookVirtualFile) {
    val toolWindow = JupyterNotebookToolWindowSelector.getAvailableToolWindow(project, virtualFile) ?: return
    addContentListener(toolWindow)
    updateContent(project, toolWindow, toolWindow.contentManager.contentCount, virtualFile, JupyterVarsToolWindowPanel::rebuildView)
  }

  private fun showRemoteWarning(virtualFile: BackedNotebookVirtualFile) {
    val toolWindow = JupyterNotebookToolWindowSelector.getAvailableToolWindow(project, virtualFile) ?: return
    addContentListener(toolWindow)
    updateContent(project, toolWindow, toolWindow.contentManager.contentCount, virtualFile, JupyterVarsToolWindowPanel::showRemoteWarning)
  }

  fun contentRemoved(content: Content) {
    // Drops every entry pointing at the removed tab, so the next update for that session creates a
    // fresh tab. Unknown content leaves the entries as they are.
    sessionToContent = sessionToContent.filterValues { it != content }.toMutableMap()
  }

  private class JupyterVarsContentManagerListener(val jupyterToolWindowManager: JupyterVarsToolWindowManager) : ContentManagerListener {
    override fun contentRemoved(event: ContentManagerEvent) {
      jupyterToolWindowManager.contentRemoved(event.content)
    }
  }

  private fun getOrCreateToolWindowContent(project: Project,
                                           toolWindow: ToolWindow,
                                           index: Int,
                                           file: BackedNotebookVirtualFile): Content {
    val path = JupyterSessionPath(file)
    // The block runs only for a path with no tab, so the listener and the subscription below are
    // added once per created tab. A panel that is not added at top level is still stored and
    // reused.
    return sessionToContent.computeIfAbsent(path) {
      val toolWindowPanel = NotebookVarsToolWindowPanelProvider.getAvailableToolWindowPanel(project, file)
      val content = toolWindowPanel.createPanelContent()
      if (toolWindowPanel.shouldBeAddedOnTopLevel) {
        toolWindow.contentManager.addContent(content, index)
      }
      addServerStateListener(file)

      // The subscription is tied to the content and ends when its tab is removed. A kernel restart
      // removes the tab, and the next update recreates it with a new subscription.
      ApplicationManager.getApplication().messageBus.connect(content).subscribe(JupyterRestartKernelListener.TOPIC, object: JupyterRestartKernelListener {
        override fun inActionPerformed(notebookFile: BackedNotebookVirtualFile) {
          removeVariablesTab(notebookFile)
        }
      })
      content
    }
  }

  internal fun addServerStateListener(file: BackedNotebookVirtualFile) {
    // Only managed-server runtimes get a listener; offline settings, plain session settings and a
    // missing runtime add nothing.
    when (val settings = JupyterRuntimeService.getInstance(project).getRuntime(file.file)) {
      is JupyterNotebookOfflineSettings -> return
      is JupyterNotebookSessionSettings -> return
      is ManagedJupyterServerNotebookSessionSettings -> {
        settings.jupyterServerExecution.addStateListener(object : JupyterServerStateListener {
          override fun stateChanged(newState: JupyterServerState) {
            // Only the finished state removes the tab, and the removal is posted through
            // invokeLater with the default modality.
            if (newState is JupyterServerFinished) {
              val application = ApplicationManager.getApplication()
              application.invokeLater(
                { removeVariablesTab(file) },
                ModalityState.defaultModalityState()
              )
            }
          }
        })
      }
      null -> return
    }
  }

  private fun updateContent(project: Project,
                            toolWindow: ToolWindow,
                            index: Int,
                            virtualFile: BackedNotebookVirtualFile,
                            contentUpdater: (JupyterVarsToolWindowPanel) -> Unit) {
    // Called for its side effect of creating the tab; the content is then read back by the same
    // path.
    getOrCreateToolWindowContent(project, toolWindow, index, virtualFile)
    val content = sessionToContent[JupyterSessionPath(virtualFile)]
    if (content == null) return

    // Content whose component is not a JupyterVarsToolWindowPanel is left unchanged.
    val toolWindowPanel = (content.component as? JupyterVarsToolWindowPanel) ?: return
    contentUpdater(toolWindowPanel)
  }

  /**
   * Does nothing once the project, the tool window or its content manager is disposed. The map
   * entry is not dropped here; it goes when the registered content listener reports the removal.
   */
  fun removeVariablesTab(virtualFile: BackedNotebookVirtualFile) {
    if (project.isDisposed) return

    // The tool window comes from getJupyterToolWindow, not from the selector used when tabs are
    // created.
    val toolWindow = project.getJupyterToolWindow()
    if (toolWindow == null || toolWindow.isDisposed) return

    val contentManager = toolWindow.contentManager
    if (contentManager.isDisposed) return

    val content = sessionToContent[JupyterSessionPath(virtualFile)]
    if (content != null) {
      // The true argument asks the content manager to dispose the content, which also ends its
      // restart subscription.
      contentManager.removeContent(content, true)
    }
  }

  fun showIntrospectionInfo(text: String) {
    // Delegates to the single JupyterIntrospectionManager held for this project.
    introspectionManager.updateIntrospectionInfo(project, text)
  }

  override fun dispose() {
    // Only clears the map; tabs already in the tool window are not removed here.
    sessionToContent = mutableMapOf()
  }

  companion object {

    /**
     * False when running under DataSpell, where execution starts neither reset the view nor show
     * the remote warning. Only tests can change it.
     */
    var isEnabled: Boolean = !PlatformUtils.isDataSpell()
      @TestOnly set

    fun getInstance(project: Project) = project.service<JupyterVarsToolWindowManager>()
  }
}
