/*
 * Drives the Jupyter console end to end. A project is opened with two notebooks that share a file
 * name in different folders. One notebook is selected in the Project view, the open-console action
 * runs on that selection, and the returned view is driven by setting its editor text and calling
 * its execute handler. The fields initialize in order (project, then event, then view), so every
 * test starts with one console already open on nb.ipynb. JupyterRunner.runs records each code
 * string sent, so tests can check the last run and count runs.
 */
package com.intellij.jupyter.py

import com.intellij.ide.projectView.impl.nodes.BasePsiNode
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.jupyter.py.jupyterConsole.actions.*
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.ToolWindowManager
import java.io.File
import kotlin.test.*
import org.json.JSONObject

class ConsoleTest {
  private val project = TestHost.openProject(mapOf("nb.ipynb" to notebook("x = 1"), "sub/nb.ipynb" to notebook("z = 3")))
  private val consoles = service<JupyterConsoleService>()
  /**
   * Picks the pane node whose virtual file path equals the project base path plus the relative
   * path. It then builds an action event over the pane's data context, so actions see exactly that
   * file as selected.
   */
  private fun eventOn(path: String) = TestHost.pane(project).let { pane ->
    pane.select(pane.nodes().filter { (it as? BasePsiNode<*>)?.getVirtualFile()?.path == "${project.basePath}/$path" })
    AnActionEvent(project, pane.dataContext())
  }
  /**
   * TestHost.tree is called only for its effect, before eventOn searches the pane's nodes; its
   * result is discarded.
   */
  private val event = TestHost.tree(project).let { eventOn("nb.ipynb") }
  /**
   * Performs the registered action on the EDT and returns the view the service holds for
   * lastNotebookVirtualFile. The !! makes the test fail at once if no console was recorded.
   */
  private fun open(e: AnActionEvent) = TestHost.edt {
    ActionUtil.performAction(ActionManager.getInstance().getAction("OpenJupyterConsoleAction")!!, e)
    consoles.getConsoleView(consoles.lastNotebookVirtualFile)!!
  }
  private val view = open(event)
  private fun tabs() = ToolWindowManager.getInstance(project).getToolWindow("Jupyter")!!.contentManager.contents.toList()
  /**
   * Replaces the console editor's text, executes it through the view's own handler and returns the
   * history viewer's text after that run.
   */
  private fun run(code: String) = TestHost.edt {
    view.consoleEditor.document.setText(code)
    view.myJupyterConsoleActionHandler.runExecuteAction(view)
    view.historyViewer.document.text
  }

  @Test
  fun `a console opens on the selected notebook and runs each snippet as a new code cell`() {
    assertContains(tabs(), view.getContent())
    // Opening a console sends the banner print as its first run, before any user snippet.
    assertEquals("print(get_ipython().banner)", JupyterRunner.runs.last())
    val history = run("y = 41 + 1")
    assertContains(history, "y = 41 + 1")
    assertEquals("y = 41 + 1", JupyterRunner.runs.last())
    // A successful run clears the input editor.
    assertEquals("", view.consoleEditor.document.text)
    val runs = JupyterRunner.runs.size
    // An empty snippet changes neither the history nor the run count.
    assertEquals(history, run(""))
    assertEquals(runs, JupyterRunner.runs.size)
  }

  @Test
  fun `opening a console again keeps it, closing a tab ends only that tab's console`() {
    val history = run("y = 2")
    val tabs = tabs()
    val runs = JupyterRunner.runs.size
    // A second open on the same selection returns the very same view, adds no tab and sends
    // nothing, not even the banner again.
    assertSame(view, open(event))
    assertEquals(tabs, tabs())
    assertEquals(runs, JupyterRunner.runs.size)
    assertEquals(history, view.historyViewer.document.text)

    val other = open(eventOn("sub/nb.ipynb")) // the same file name in another folder
    TestHost.edt { ToolWindowManager.getInstance(project).getToolWindow("Jupyter")!!.contentManager.removeContent(view.getContent(), true) }
    // Removing the tab with dispose set drops only that notebook's console; the other one, keyed
    // by its own realNotebookVirtualFile, stays registered and shown.
    assertNull(consoles.getConsoleView(view.realNotebookVirtualFile))
    assertSame(other, consoles.getConsoleView(other.realNotebookVirtualFile))
    assertContains(tabs(), other.getContent())
  }

  @Test
  fun `save writes the history's cells, a restart and the server's end close the console`() {
    run("y = 2")
    TestHost.answer("") // Enter takes the suggested name
    TestHost.edt { JupyterConsoleSaveDocumentAction(view).actionPerformed(event) }
    // The save writes nb-console.ipynb beside the notebook. Its cells follow run order, so the
    // banner comes first and then "y = 2".
    val cells = JSONObject(File(project.basePath, "nb-console.ipynb").readText()).getJSONArray("cells")
    assertEquals(listOf("print(get_ipython().banner)", "y = 2"), cells.map { (it as JSONObject).getString("source") })

    val file = view.realNotebookVirtualFile
    // A managed server is started before the restart so that stopping it later can end the
    // restarted console.
    val server = TestHost.startManagedServer(project)
    TestHost.edt { JupyterConsoleRestartAction(view).actionPerformed(event) }
    // The restart puts a new view under the same file key and swaps its tab in place of the old
    // one.
    val fresh = consoles.getConsoleView(file)!!
    assertFalse(view.getContent() in tabs())
    assertContains(tabs(), fresh.getContent())
    server.stopServer()
    // The service lookup runs on the EDT and is polled, because the console ends asynchronously
    // after the server stops.
    TestHost.waitUntil("the console's end") { TestHost.edt { consoles.getConsoleView(file) } == null }
    assertFalse(fresh.getContent() in tabs())
  }
}
