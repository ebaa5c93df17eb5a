/*
 * Tests remote Jupyter server connections as seen in the Project view. It covers adding a server
 * through AddRemoteJupyter (with retries and failures), reconnecting, listing and opening remote
 * files, reloading, error nodes, two open projects, unreachable servers and the URL rules. One
 * JupyterServer with a directory and a notebook is shared through the companion and closed after
 * all tests. Most tests open a new project and register that server with withServer. act selects
 * nodes in the pane and performs an action by id over the pane's data context on the EDT.
 */
package com.intellij.jupyter.py

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.JupyterRemoteServersSettingsListener
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings as Settings
import com.intellij.jupyter.py.actions.remote.JupyterUrlUtils
import com.intellij.jupyter.py.actions.remote.UrlValidator
import com.intellij.jupyter.py.connections.management.JupyterServerUtils
import com.intellij.jupyter.py.remote.verifyJupyterUrl
import com.intellij.jupyter.py.ui.remote.*
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.application.HostApplication
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll

class RemoteServerTest {
  companion object {
    val server = JupyterServer(mapOf("a/x.py" to "x = 1", "b.ipynb" to notebook("y = 2")))
    /**
     * Closes the shared server once, after every test has run.
     */
    @JvmStatic @AfterAll fun stop() = server.close()
  }
  private val auth = server.authority
  /**
   * Binds an ephemeral port, reads its number and releases it, giving an address with nothing
   * listening. Each read picks a new port.
   */
  private val dead get() = "127.0.0.1:" + ServerSocket(0).use { it.localPort }

  private fun settings(p: Project) = JupyterConnectionParametersSettings.getInstance(p)
  /**
   * Fails with NoSuchElementException when no remote node has that full path.
   */
  private fun node(p: Project, path: String) = TestHost.pane(p).nodes().first { (it as? JupyterRemoteNode)?.remotePath?.fullPath == path }
  private fun act(p: Project, id: String, vararg selected: AbstractTreeNode<*>) = TestHost.edt {
    val pane = TestHost.pane(p).apply { select(selected.toList()) }
    ActionUtil.performAction(ActionManager.getInstance().getAction(id)!!, AnActionEvent(p, pane.dataContext()))
  }
  /**
   * Opens a project and registers the shared server with the given token, which defaults to the
   * real one.
   */
  private fun withServer(token: String = server.token) = TestHost.openProject().also {
    JupyterServerUtils.addJupyterConnection(it, Settings("http://$auth", token))
  }

  @Test
  fun `AddRemoteJupyter asks again after a refused URL and adds the server, reachable`() {
    val p = TestHost.openProject()
    // The empty and ftp answers are refused, so the dialog asks again until it gets the server URL
    // on the third prompt.
    TestHost.answer("", "ftp://x", server.url)
    act(p, "AddRemoteJupyter")
    TestHost.waitUntil("the server") { settings(p).getConnectionSettingsForAuthority(auth) != null }
    assertEquals(3, TestHost.prompts.size)
    // The stored settings hold the http URL and the token taken from the entered URL.
    assertEquals(Settings("http://$auth", server.token), settings(p).getConnectionSettingsForAuthority(auth))
    TestHost.tree(p)
    assertTrue((node(p, auth) as JupyterRemoteAuthorityNode).isReachable())
  }

  @Test
  fun `AddRemoteJupyter with nothing listening or a wrong token shows an error and adds nothing`() {
    val p = TestHost.openProject()
    val out = System.out
    // Tries a port with nothing listening, then a wrong token. The error is read from captured
    // stdout, and System.out is restored in finally even if the wait times out.
    for (url in listOf("http://$dead/?token=${server.token}", "http://$auth/?token=wrong")) {
      val printed = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
      try {
        TestHost.answer(url)
        act(p, "AddRemoteJupyter")
        TestHost.waitUntil("the error") { "Cannot Add Jupyter Server" in printed.toString() }
      } finally { System.setOut(out) }
    }
    // Neither failure stored a server.
    assertTrue(settings(p).knownAuthorities.isEmpty())
  }

  @Test
  fun `reconnect removes and adds the server again and its node comes back`() {
    val p = withServer()
    TestHost.tree(p)
    val before = node(p, auth)
    val seen = mutableListOf<Set<String>>()
    // Records the new key set on each change; a reconnect gives an empty set, then the authority
    // again.
    p.messageBus.connect().subscribe(JupyterConnectionParametersSettings.REMOTE_SERVERS_TOPIC,
                                     JupyterRemoteServersSettingsListener { _, new -> seen += new.keys })
    act(p, "ReconnectToRemoteJupyterAction", before)
    assertEquals(listOf(emptySet(), setOf(auth)), seen)
    TestHost.tree(p)
    val after = node(p, auth) as JupyterRemoteAuthorityNode
    // The authority node is rebuilt, not reused.
    assertNotSame(before, after)
    assertTrue(after.isReachable())
  }

  @Test
  fun `the Project view lists a server's directories and files and opens a remote file`() {
    val p = withServer()
    val tree = TestHost.tree(p)
    // The tree text is passed as the failure message; no loading placeholder may remain.
    assertFalse("loading" in tree, tree)
    // The authority shows on its own line at one indent level.
    assertContains(tree, "  $auth\n")
    listOf("a", "a/x.py", "b.ipynb").forEach { node(p, "$auth/$it") }
    node(p, "$auth/a/x.py").navigate(true)
    TestHost.waitUntil("the editor") { FileEditorManager.getInstance(p).selectedEditor != null }
    val editor = FileEditorManager.getInstance(p).selectedEditor as TextEditor
    // The opened file's path is the authority-prefixed remote path.
    assertEquals("$auth/a/x.py", editor.file.path)
    assertEquals("x = 1", editor.editor.document.text)
  }

  @Test
  fun `reload on a directory shows a file created on the server meanwhile`() {
    val p = withServer()
    TestHost.tree(p)
    server.dir.resolve("a/reloaded.py").writeText("")
    // A file written straight to the server's directory stays hidden until the directory is
    // reloaded.
    assertFalse("reloaded.py" in TestHost.tree(p))
    act(p, "ReloadFileFromServerAction", node(p, "$auth/a"))
    assertContains(TestHost.tree(p), "reloaded.py")
  }

  @Test
  fun `a failed listing gives the error node until invalidatePath`() {
    val p = withServer("wrong")
    val loader = JupyterRemoteNodeAsyncChildrenLoader.getInstance(p)
    // A composite node for directory a is built directly, so the loader can be queried without the
    // tree.
    val a = JupyterRemoteCompositeNode(p, JupyterRemotePath(auth, "a"), null)
    TestHost.waitUntil("the error node") { loader.getChildren(a).single() is JupyterRemoteErrorNode }
    JupyterServerUtils.addJupyterConnection(p, Settings("http://$auth", server.token))
    // Fixing the token alone leaves the cached error node in place; only invalidatePath makes the
    // loader list again.
    assertIs<JupyterRemoteErrorNode>(loader.getChildren(a).single())
    loader.invalidatePath(a.remotePath)
    TestHost.waitUntil("the listing") { loader.getChildren(a).map { it.toString() } == listOf("x.py") }
  }

  @Test
  fun `a listing that fails in the Project view shows the error node`(): Unit = JupyterServer(mapOf("a/x.py" to "")).use { s ->
    val p = TestHost.openProject()
    JupyterServerUtils.addJupyterConnection(p, Settings("http://${s.authority}", s.token))
    TestHost.tree(p)
    // Closing the server after rendering makes the reload's listing fail.
    s.close()
    act(p, "ReloadFileFromServerAction", node(p, "${s.authority}/a"))
    TestHost.waitUntil("the error node") { TestHost.pane(p).nodes().any { it is JupyterRemoteErrorNode } }
  }

  @Test
  fun `with two projects open, the second one's view shows its server and selects in its own pane`() {
    TestHost.openProject()
    // A second project with a local directory d is opened alongside the first.
    val p = HostApplication.openProject(Files.createTempDirectory("second").also { it.resolve("d").createDirectories() })
    JupyterServerUtils.addJupyterConnection(p, Settings("http://$auth", server.token))
    val pane = TestHost.pane(p).apply { rebuild() }
    TestHost.waitUntil("the listing") { pane.nodes().any { (it as? JupyterRemoteNode)?.remotePath?.fullPath == "$auth/a/x.py" } }
    val d = pane.nodes().first { (it.value as? PsiDirectory)?.name == "d" }
    pane.select(listOf(node(p, "$auth/a")))
    // Selecting through IDE_VIEW replaces the remote selection with d in this project's own pane.
    TestHost.edt { pane.dataContext()[LangDataKeys.IDE_VIEW]!!.selectElement(d.value as PsiDirectory) }
    assertEquals(listOf(d), pane.selectedNodes)
  }

  @Test
  fun `an unreachable server says so and has no children`() {
    val p = TestHost.openProject()
    // Read once so the registered address and the assertions use the same port.
    val dead = dead
    JupyterServerUtils.addJupyterConnection(p, Settings("http://$dead", "t"))
    assertContains(TestHost.tree(p), "$dead unreachable")
    // The unreachable server is the only remote node; it has no children.
    assertEquals(listOf(dead), TestHost.pane(p).nodes().filterIsInstance<JupyterRemoteNode>().map { it.toString() })
  }

  @Test
  fun `URL rules - http and default ports assumed, other protocols refused, token and tree path taken off`() {
    val v = UrlValidator()
    // A blank value counts as empty.
    assertEquals("Should not be empty", v.getErrorText(" "))
    assertEquals("Protocol should be http or https", v.getErrorText("ftp://x"))
    // With no scheme, http and its default port 80 are filled in and the path is kept.
    assertEquals("http://h:80/x", JupyterUrlUtils.convertToUrlObject("h/x").toString())
    assertEquals(443, JupyterUrlUtils.convertToUrlObject("https://h").port)
    // verifyJupyterUrl accepts an address without a scheme, drops the /tree path and the token
    // query, and returns settings equal to those used for registration.
    assertEquals(Settings("http://$auth", server.token), runBlocking { verifyJupyterUrl("$auth/tree?token=${server.token}") })
  }
}
