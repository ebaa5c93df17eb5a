/*
 * These tests cover the Jupyter tool window's variables tabs, one per notebook, by feeding the
 * plug-in its own events directly rather than running cells. Each test instance opens a new
 * project with a.ipynb and b.ipynb. Helpers report variables to the runtime service, publish
 * cell-start or kernel-restart events on the message buses, and look up a tab by its display name.
 * Tabs are compared through the panel's shownText, and asynchronous changes are awaited with
 * TestHost.waitUntil.
 */
package com.intellij.jupyter.py

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.JupyterRestartKernelListener
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.execution.*
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.*
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.*
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.xdebugger.frame.*
import kotlin.test.*
import kotlinx.coroutines.runBlocking

class VariablesTest {
  /**
   * Each test instance builds its own project; opening it closes whatever project the previous
   * test left open.
   */
  private val project = TestHost.openProject(mapOf("a.ipynb" to notebook("a = 1"), "b.ipynb" to notebook("b = 1")))
  private val a = file("a.ipynb")
  private val b = file("b.ipynb")
  /**
   * The !! throws a NullPointerException if no such file exists under the project's base path.
   */
  private fun file(name: String) = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/$name")!!
  /**
   * This gives null when no content has that display name, and throws if the Jupyter tool window
   * itself is missing. A component that is not a variables panel throws a ClassCastException.
   */
  private fun tab(name: String) = ToolWindowManager.getInstance(project).getToolWindow("Jupyter")!!.contentManager.contents
    .firstOrNull { it.displayName == name }?.component as JupyterVarsToolWindowPanel?
  private fun report(vararg values: Pair<String, String>) = TestHost.edt {
    // Variables are always reported for a.ipynb. The first test relies on a later report replacing
    // the shown values rather than adding to them.
    JupyterRuntimeService.getInstance(project).reportVariables(a, XValueChildrenList().apply { values.forEach { add(it.first, XValue(it.second)) } })
  }
  private fun cellStarts(file: VirtualFile) = BackedNotebookVirtualFile.create(file).let {
    // The event is published synchronously, then an empty EDT block runs, so any tab changes the
    // listeners post to the EDT are done when this returns.
    project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionStarted(JupyterExecutionTask(it, it))
    TestHost.edt {}
  }

  /**
   * The restart goes out on the application bus, not the project's, and no EDT wait follows it.
   */
  private fun restart(file: VirtualFile) =
    ApplicationManager.getApplication().messageBus.syncPublisher(JupyterRestartKernelListener.TOPIC).inActionPerformed(BackedNotebookVirtualFile.create(file))

  @Test
  fun `the variables tab is made and rebuilt when the kernel reports variables`() {
    report("x" to "1", "y" to "2")
    TestHost.waitUntil("the tab") { tab("a.ipynb")?.shownText == "x = 1\ny = 2" }
    val panel = tab("a.ipynb")
    report("x" to "3")
    TestHost.waitUntil("the rebuild") { tab("a.ipynb")?.shownText == "x = 3" }
    // assertSame checks that the second report rebuilt the existing panel instead of replacing the
    // tab with a new one.
    assertSame(panel, tab("a.ipynb"))
  }

  /**
   * The local tab must show exactly what a new panel shows after showInitMessage, while the remote
   * notebook's tab only has to mention "remote".
   */
  @Test
  fun `a cell start shows the init message, or the remote warning for a remote notebook`(): Unit = JupyterServer(mapOf("r.ipynb" to notebook("r = 1"))).use { s ->
    JupyterConnectionParametersSettings.getInstance(project)
      .addRemoteServer(ConfiguredServerJupyterModuleConnectionSettings("http://${s.authority}", s.token))
    cellStarts(a)
    // parse() gives null for a path it cannot read, and the !! turns that null into an exception.
    cellStarts(runBlocking { JupyterRemoteFileSystem.getInstance().openAsVirtualFile(JupyterRemotePath.parse("${s.authority}/r.ipynb")!!) })
    val init = JupyterVarsToolWindowPanel(project, BackedNotebookVirtualFile.create(a)).apply { showInitMessage() }.shownText
    assertEquals(init, tab("a.ipynb")!!.shownText)
    assertContains(tab("r.ipynb")!!.shownText, "remote")
  }

  @Test
  fun `the tab closes when its managed server finishes or its kernel restarts`() {
    // Both tabs belong to the managed server started here, so stopping it is expected to close
    // them.
    val server = TestHost.startManagedServer(project)
    cellStarts(a)
    cellStarts(b)
    assertTrue(tab("a.ipynb") != null && tab("b.ipynb") != null)
    server.stopServer()
    // The test waits for a.ipynb's tab to disappear after the server stops. The check for
    // b.ipynb's tab after the restart is made at once, with no wait.
    TestHost.waitUntil("the tab's end") { TestHost.edt { tab("a.ipynb") } == null }
    restart(b)
    assertNull(tab("b.ipynb"))
    // The console removes the whole tool window with its last tab: the next one's tabs are followed too.
    TestHost.edt { ToolWindowManager.getInstance(project).getToolWindow("Jupyter")!!.remove() }
    // After the tool window is removed, a cell start must create a new tab, a restart must close
    // it, and a later cell start must create it again.
    cellStarts(b)
    restart(b)
    cellStarts(b)
    assertNotNull(tab("b.ipynb"))
  }
}
