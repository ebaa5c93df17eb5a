/*
 * Test support for these tests: one shared object drives the host, and a class starts real Jupyter
 * notebook servers. TestHost answers headless dialogs from a queue that answer() fills and records
 * each prompt. Each openProject() call closes all open projects and opens a new temporary one. Its
 * helpers block until the Project view, background tasks or any given condition settle.
 * JupyterServer launches python3's Jupyter notebook on a free local port with a random token, and
 * its constructor returns only once /api answers 200; close() stops the process. waitUntil polls
 * every 50 ms and throws an IllegalStateException naming what it waited for.
 */
package com.intellij.jupyter.py

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.ProjectViewPane
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.py.server.JupyterServerExecutionImpl
import com.intellij.jupyter.py.server.JupyterServerService
import com.intellij.jupyter.py.ui.remote.JupyterRemoteLoadingNode
import com.intellij.openapi.application.HostApplication
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.projectRoots.ProjectJdkImpl
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.ui.DialogAnswerer
import com.intellij.openapi.ui.HeadlessDialogs
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The stand-in host as the tests drive it: dialogs answered from a queue, one open project at a time. */
object TestHost {
  /**
   * The SDK is added to the JDK table once, when TestHost is first used, and openProject sets it
   * as the SDK of every project it opens.
   */
  val PYTHON = ProjectJdkImpl("Python 3", "/usr/bin/python3").also { ProjectJdkTable.getInstance().addJdk(it) }
  /**
   * Each dialog shown appends "title: message" here, and answer() clears the list, so it holds
   * only the prompts since the last answer() call.
   */
  val prompts = CopyOnWriteArrayList<String>()
  /**
   * Answers are consumed front to back by the dialog answerer, and poll() gives null once the
   * queue is empty.
   */
  private val answers = ConcurrentLinkedQueue<String>()

  init {
    // This runs for each dialog on whatever thread shows it. It records the prompt first, then
    // hands back the next queued answer.
    HeadlessDialogs.answerer = DialogAnswerer { title, message, _ -> prompts += "$title: $message"; answers.poll() }
  }

  /** The next dialogs get these answers in turn; once they run out a dialog is cancelled. */
  fun answer(vararg next: String) {
    // Clearing both lists first keeps prompts and answers left over from an earlier test out of
    // this one.
    prompts.clear()
    answers.clear()
    answers += next
  }

  /**
   * Every open project is closed first, so at most one is open at a time. File names are paths
   * relative to a new temporary directory, so "sub/n.ipynb" creates sub/ before writing, and files
   * from earlier projects are never seen.
   */
  fun openProject(files: Map<String, String> = emptyMap()): Project {
    ProjectManager.getInstance().openProjects.forEach { ProjectManager.getInstance().closeProject(it) }
    val dir = Files.createTempDirectory("project")
    files.forEach { (name, text) -> dir.resolve(name).also { it.parent.createDirectories() }.writeText(text) }
    // The Python SDK is set before the project is returned, so callers always get a project with
    // an interpreter.
    return HostApplication.openProject(dir).also { ProjectRootManager.getInstance(it).projectSdk = PYTHON }
  }

  fun pane(project: Project): ProjectViewPane = ProjectView.getInstance(project).currentProjectViewPane

  /** The Project view as printed once every listing has loaded. */
  fun tree(project: Project): String {
    val pane = pane(project)
    // rebuild() only queues work on the pane's own thread, so the loop below is what waits for the
    // new tree.
    pane.rebuild()
    // The loop keeps going while the pane settles (quiet for 500 ms within 30 s) and still shows a
    // loading node. If waitForIdle times out, the loop ends and the tree is printed as it stands,
    // loading nodes included.
    while (pane.waitForIdle(30_000, 500) && pane.nodes().any { it is JupyterRemoteLoadingNode }) Thread.sleep(100)
    return pane.printTree()
  }

  /** Starts the project's managed Jupyter server through the plug-in and waits until it runs. */
  fun startManagedServer(project: Project): JupyterServerExecution =
    JupyterServerService.instance.startManagedServer(JupyterManagedServerConfiguration(ModuleManager.getInstance(project).modules.first())).also {
      // This blocks the calling thread for up to 60 s until the execution's connection completes;
      // withTimeout throws a TimeoutCancellationException if it does not. The cast throws
      // ClassCastException for any other execution type.
      runBlocking { withTimeout(60_000) { (it as JupyterServerExecutionImpl).connectionDeferred.await() } }
    }

  /**
   * The block runs on the event dispatch thread and the caller waits for its result; if the caller
   * is already on that thread, the block runs directly.
   */
  fun <T> edt(block: () -> T): T = invokeAndWaitIfNeeded(block)

  fun waitForTasks() {
    ProgressManager.getInstance().waitForBackgroundTasks(60_000)
    // The empty EDT block returns only after the events queued before it have run, such as UI
    // updates posted by the finished tasks.
    edt {}
  }

  /**
   * The condition is checked before the deadline, so one that is already true returns at once,
   * even with a timeout of 0. Otherwise it is polled every 50 ms on the calling thread.
   */
  fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
      Thread.sleep(50)
    }
  }
}

/** A real Jupyter server on a free port of 127.0.0.1 with a random token, serving a temporary folder. */
class JupyterServer(files: Map<String, String> = emptyMap()) : AutoCloseable {
  val dir: Path = Files.createTempDirectory("jupyter")
  val token = UUID.randomUUID().toString()
  /**
   * Binding port 0 lets the OS pick a free port. The socket is closed right away so that Jupyter
   * can bind the same port.
   */
  val port = ServerSocket(0).use { it.localPort }
  val authority = "127.0.0.1:$port"
  /**
   * This is the address a browser would open, with the token in the query.
   */
  val url = "http://$authority/?token=$token"
  private val process: Process

  init {
    files.forEach { (name, text) -> dir.resolve(name).also { it.parent.createDirectories() }.writeText(text) }
    // Output and errors go to a temporary log file rather than to pipes, so the child process
    // never blocks on a full pipe that nobody reads.
    process = ProcessBuilder("/usr/bin/python3", "-m", "jupyter", "notebook", "--no-browser", "--allow-root", "--ip=127.0.0.1",
                             "--port=$port", "--NotebookApp.token=$token", "--notebook-dir=$dir")
      .redirectErrorStream(true).redirectOutput(Files.createTempFile("jupyter", ".log").toFile()).start()
    val client = HttpClient.newHttpClient()
    // The constructor blocks until GET /api answers 200, up to waitUntil's default of 30 s. Any
    // connection error counts as not ready yet.
    TestHost.waitUntil("Jupyter on $port") {
      runCatching { client.send(HttpRequest.newBuilder(URI("http://$authority/api")).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200 }
        .getOrDefault(false)
    }
  }

  override fun close() {
    process.destroy()
    // waitFor() makes close() return only once the server process has exited, so the next server
    // starts after this one is gone.
    process.waitFor()
  }
}

/** A notebook with one code cell and one markdown cell. */
fun notebook(code: String, markdown: String = "Some words") =
  """{"cells": [{"cell_type": "code", "execution_count": null, "metadata": {}, "outputs": [], "source": ["$code"]},
    {"cell_type": "markdown", "metadata": {}, "source": ["$markdown"]}],
    "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3", "language": "python"}}, "nbformat": 4, "nbformat_minor": 5}"""
