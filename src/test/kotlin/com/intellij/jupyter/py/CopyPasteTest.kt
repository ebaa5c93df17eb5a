/*
 * Tests copy, cut, paste and delete between local project files and a remote Jupyter server shown
 * in the Project view. Each test starts a JupyterServer and opens a project, then registers the
 * server by URL and token, which makes it appear in the pane by its authority. Local copies go
 * onto the system clipboard through Files, while server-side copy and cut use the pane's own
 * providers. paste selects a target, calls the pane's paste provider on the EDT and waits for
 * background tasks. TestHost.answer supplies replies for the dialogs that follow, and
 * TestHost.prompts holds the dialogs shown.
 */
package com.intellij.jupyter.py

import com.intellij.ide.projectView.impl.nodes.BasePsiNode
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.notification.NotificationsLog
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.*
import org.json.JSONObject

class CopyPasteTest {
  /**
   * Set by open, after the server exists, so the project can be registered with the server's
   * address.
   */
  private lateinit var project: Project
  private val pane get() = TestHost.pane(project)

  private fun open(server: JupyterServer, files: Map<String, String>) {
    project = TestHost.openProject(files)
    JupyterConnectionParametersSettings.getInstance(project)
      .addRemoteServer(ConfiguredServerJupyterModuleConnectionSettings("http://${server.authority}", server.token))
  }

  /**
   * Remote nodes match by their authority-prefixed full path and local nodes by a path ending in
   * "/name". Returns the first match, or null.
   */
  private fun node(name: String) = pane.nodes()
    .firstOrNull { (it as? JupyterRemoteNode)?.remotePath?.fullPath == name || (it as? BasePsiNode<*>)?.getVirtualFile()?.path?.endsWith("/$name") == true }

  private fun select(vararg names: String) {
    // The tree is rendered before selecting so the pane has nodes to find.
    TestHost.tree(project)
    pane.select(names.map { node(it)!! })
  }

  private fun copyLocal(vararg names: String) {
    select(*names)
    // The clipboard gets the on-disk files behind the selected local nodes, in selection order.
    CopyPasteManager.getInstance().setContents(Files(pane.selectedNodes.map { (it as BasePsiNode<*>).getVirtualFile()!!.toNioPath().toFile() }))
  }

  private fun paste(target: String) {
    select(target)
    TestHost.edt { pane.dataContext().let { it[PlatformDataKeys.PASTE_PROVIDER]!!.performPaste(it) } }
    TestHost.waitForTasks()
  }

  @Test
  fun `copy and cut between the project and a server`(): Unit = JupyterServer(mapOf("a/x.py" to "x = 1")).use { s ->
    open(s, mapOf("nb.ipynb" to notebook("y = 2"), "data/d.txt" to "d", "out/o.txt" to ""))
    copyLocal("nb.ipynb", "data")
    paste("out") // nothing kept from a server
    // After that paste, out still holds only its original o.txt.
    assertEquals(listOf("o.txt"), java.io.File(project.basePath, "out").list()!!.toList())
    // Pasting onto the authority node uploads both the notebook and the data directory into the
    // server's root.
    paste(s.authority)
    val cell = JSONObject(s.dir.resolve("nb.ipynb").readText()).getJSONArray("cells").getJSONObject(0)
    assertEquals("y = 2", cell.getJSONArray("source").getString(0))
    assertTrue(cell.has("id")) // the server's notebook writer adds cell ids
    assertEquals("d", s.dir.resolve("data/d.txt").readText())

    select("${s.authority}/data")
    TestHost.edt { pane.dataContext().let { it[PlatformDataKeys.CUT_PROVIDER]!!.performCut(it) } }
    // A cut then paste moves the directory: it appears under a, and the source is gone afterwards.
    paste("${s.authority}/a")
    assertTrue(s.dir.resolve("a/data/d.txt").exists())
    assertFalse(s.dir.resolve("data").exists())

    select("${s.authority}/nb.ipynb", "${s.authority}/a/x.py")
    TestHost.edt { pane.dataContext().let { it[PlatformDataKeys.COPY_PROVIDER]!!.performCopy(it) } }
    // A copy made on the server leaves all sources in place, as the next assertion checks.
    paste("${s.authority}/a/data")
    assertEquals("x = 1", s.dir.resolve("a/data/x.py").readText())
    assertTrue(s.dir.resolve("a/data/nb.ipynb").exists() && s.dir.resolve("nb.ipynb").exists() && s.dir.resolve("a/x.py").exists())
    paste("out")
    assertEquals("x = 1", java.io.File(project.basePath, "out/x.py").readText())
    // Pasting server entries into a local folder downloads them; the notebook's bytes equal the
    // server's version, ids included.
    assertEquals(s.dir.resolve("nb.ipynb").readText(), java.io.File(project.basePath, "out/nb.ipynb").readText())
    // Re-rendering the tree makes the downloaded file show up as a node.
    TestHost.tree(project)
    assertNotNull(node("out/x.py"))
  }

  @Test
  fun `an existing name asks, and a for-all answer stops asking`(): Unit = JupyterServer(mapOf("a.py" to "old", "b.py" to "old")).use { s ->
    open(s, mapOf("a.py" to "new", "b.py" to "new"))
    copyLocal("a.py", "b.py")
    TestHost.answer("Skip for All")
    paste(s.authority)
    // Both names already exist on the server. A single "Skip for All" prompt decides both files,
    // so b.py keeps its old content.
    assertEquals(1, TestHost.prompts.size)
    assertEquals("old", s.dir.resolve("b.py").readText())
    TestHost.answer("Overwrite", "Skip")
    paste(s.authority)
    // Without a for-all answer each clash is asked separately: a.py is overwritten and b.py
    // skipped.
    assertEquals(2, TestHost.prompts.size)
    assertEquals("new" to "old", s.dir.resolve("a.py").readText() to s.dir.resolve("b.py").readText())
  }

  @Test
  fun `a stopped server's unknown state aborts the copy with a notification`() {
    val s = JupyterServer()
    // The server is closed by use right after the project registers it, so its authority stays
    // registered with nothing answering.
    s.use { open(it, mapOf("a.py" to "a", "b.py" to "b")) }
    copyLocal("a.py", "b.py")
    NotificationsLog.shown.clear()
    TestHost.answer()
    paste(s.authority)
    // No answers are supplied and none are needed, because the copy aborts before any prompt.
    assertEquals(emptyList(), TestHost.prompts)
    assertEquals(1, NotificationsLog.shown.size)
    // The notification names the remote path of the first file that was to be written.
    assertContains(NotificationsLog.shown[0], "${s.authority}/a.py")
  }

  @Test
  fun `delete asks once and removes the files from the server and the tree`(): Unit = JupyterServer(mapOf("a/x.py" to "x = 1", "b.py" to "")).use { s ->
    open(s, emptyMap())
    select("${s.authority}/a/x.py", "${s.authority}/b.py")
    for (answer in listOf("No", "Yes")) {
      TestHost.answer(answer)
      TestHost.edt { pane.dataContext().let { it[PlatformDataKeys.DELETE_ELEMENT_PROVIDER]!!.deleteElement(it) } }
      TestHost.waitForTasks()
      // One confirmation covers both selected files in each round.
      assertEquals(1, TestHost.prompts.size)
      assertEquals(answer == "No", s.dir.resolve("a/x.py").exists())
      assertEquals(answer == "No", s.dir.resolve("b.py").exists())
    }
    // The tree updates asynchronously after the delete, so it is polled.
    TestHost.waitUntil("x.py gone from the tree") { "x.py" !in TestHost.tree(project) }
  }
}

/** Project files on the clipboard, as the host puts them there: their list, and their paths as text. */
private class Files(private val files: List<java.io.File>) : Transferable {
  /**
   * Offers the file list and a plain-text flavor.
   */
  override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor)
  override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
  /**
   * stringFlavor gets the paths joined by newlines; any other requested flavor gets the list
   * itself.
   */
  override fun getTransferData(flavor: DataFlavor): Any = if (flavor == DataFlavor.stringFlavor) files.joinToString("\n") else files
}
