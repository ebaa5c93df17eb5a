// The host example: plays the IDE's part for the plug-in, one user command a line from standard input.
package example

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.nodes.BasePsiNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.execution.runConfiguration.JupyterServerRunConfigurationModulesProvider
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterConsoleRestartAction
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterConsoleSaveDocumentAction
import com.intellij.jupyter.py.server.JupyterServerExecutionImpl
import com.intellij.jupyter.py.server.JupyterServerService
import com.intellij.jupyter.py.ui.remote.JupyterRemoteLoadingNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.HostApplication
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.projectRoots.ProjectJdkImpl
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.ui.HeadlessDialogs
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.pom.Navigatable
import com.intellij.psi.impl.cache.impl.id.LexingIdIndexer
import com.intellij.psi.impl.cache.impl.todo.LexerBasedTodoIndexer
import com.intellij.util.indexing.FileContentImpl
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens the project at the first argument (the current directory by default) and makes a Python
 * SDK from the second argument its project SDK. It then runs one command per input line until
 * input ends or "quit" arrives, and exits the process.
 */
fun main(args: Array<String>) {
  // A normalized absolute path makes `dir.resolve(name)` comparable with virtual file paths in
  // select and file.
  val dir = Path.of(args.getOrElse(0) { "." }).toAbsolutePath().normalize()
  val project = HostApplication.openProject(dir)
  val sdk = ProjectJdkImpl("Python", args.getOrElse(1) { "/usr/bin/python3" })
  ProjectJdkTable.getInstance().addJdk(sdk)
  ProjectRootManager.getInstance(project).projectSdk = sdk
  val pane = ProjectView.getInstance(project).currentProjectViewPane
  // first() throws for a project without modules. The server and modules commands use this module.
  val module = ModuleManager.getInstance(project).modules.first()
  val consoles = service<JupyterConsoleService>()
  // Resolves the name against the project folder and throws when the local file system has no such
  // file. The loop prints that error.
  fun file(name: String) = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name)) ?: error("No file $name")
  // Events take the pane's data context, so actions see the pane's current selection.
  fun event() = AnActionEvent(project, pane.dataContext())
  fun edt(block: () -> Unit) = invokeAndWaitIfNeeded(block)
  // A name matches a remote node whose full path equals it as typed, or a local PSI node whose
  // path equals the name resolved against dir. Example: with dir /p, "a.ipynb" matches /p/a.ipynb.
  // The first unmatched name throws before anything is selected.
  fun select(names: List<String>) = pane.select(names.map { name ->
    val local = dir.resolve(name).normalize().toString()
    pane.nodes().firstOrNull { (it as? JupyterRemoteNode)?.remotePath?.fullPath == name || (it as? BasePsiNode<*>)?.getVirtualFile()?.path == local }
    ?: error("No node $name")
  })
  // Uses the console of the notebook that the service recorded last, and throws when there is no
  // view for it.
  fun console() = consoles.getConsoleView(consoles.lastNotebookVirtualFile) ?: error("No console is open")
  // Runs on the EDT and waits. If the event's presentation is disabled afterwards, that is
  // reported so the user sees that nothing happened.
  fun action(id: String) = edt {
    val action = ActionManager.getInstance().getAction(id) ?: error("No action $id")
    val e = event()
    ActionUtil.performAction(action, e)
    if (!e.presentation.isEnabled) println("[action] $id is not available here")
  }

  while (true) {
    // The lock on HeadlessDialogs.input serializes this read with any other reader that takes the
    // same lock. Null at end of input ends the loop.
    val line = synchronized(HeadlessDialogs.input) { HeadlessDialogs.input.readLine() } ?: break
    // An empty line yields one empty word, which falls through to "Unknown command".
    val words = line.trim().split(Regex("\\s+"))
    try {
      when (words[0]) {
        "tree" -> {
          pane.rebuild()
          // Keeps sleeping while any loading node is still in the tree, so the printed tree shows
          // loaded remote children. It stops once waitForIdle returns false.
          while (pane.waitForIdle(30_000, 700) && pane.nodes().any { it is JupyterRemoteLoadingNode }) Thread.sleep(200)
          println(pane.printTree())
        }
        "select" -> select(words.drop(1))
        "action" -> action(words[1])
        "console" -> { select(words.drop(1)); action("OpenJupyterConsoleAction") }
        "copy", "cut" -> edt {
          val context = pane.dataContext()
          val provider = context[PlatformDataKeys.COPY_PROVIDER]
          // Without a copy provider, copy and cut both put the selected local files on the
          // clipboard. Otherwise cut requires a cut provider wherever a copy provider exists.
          if (provider == null) CopyPasteManager.getInstance().setContents(FilesTransferable(pane.selectedNodes))
          else if (words[0] == "copy") provider.performCopy(context) else context[PlatformDataKeys.CUT_PROVIDER]!!.performCut(context)
        }
        "paste" -> edt {
          val context = pane.dataContext()
          // Pastes only when a provider exists and reports that pasting is possible.
          context[PlatformDataKeys.PASTE_PROVIDER]?.takeIf { it.isPastePossible(context) }?.performPaste(context) ?: println("[paste] nothing to paste here")
        }
        "delete" -> edt { pane.dataContext().let { context -> context[PlatformDataKeys.DELETE_ELEMENT_PROVIDER]?.deleteElement(context) } }
        "open" -> pane.selectedNodes.filterIsInstance<Navigatable>().forEach {
          val editors = FileEditorManager.getInstance(project)
          // The loop below waits up to 100 × 100 ms = 10 s for a different editor to be selected.
          val before = editors.selectedEditor
          it.navigate(true)
          // A remote file is downloaded first; its editor opens once that ends.
          for (i in 1..100) if (editors.selectedEditor === before) Thread.sleep(100)
        }
        "run" -> edt {
          val view = console()
          // Everything after "run" is the code. Example: "run print(1)" puts "print(1)" into the
          // input.
          view.consoleEditor.document.setText(line.trim().removePrefix("run").trim())
          val before = view.historyViewer.document.text
          // History is printed only when executing changed its text.
          view.myJupyterConsoleActionHandler.runExecuteAction(view)
          if (view.historyViewer.document.text != before) println("[console history]\n" + view.historyViewer.document.text)
        }
        "restart" -> edt { JupyterConsoleRestartAction(console()).actionPerformed(event()) }
        "save" -> edt { JupyterConsoleSaveDocumentAction(console()).actionPerformed(event()) }
        "vars" -> edt {
          val values = XValueChildrenList()
          // Each word is split at the first "=", so "x=a=b" gives name x and value "a=b". A word
          // without "=" fails on destructuring, and the command ends with an error.
          words.drop(2).map { it.split("=", limit = 2) }.forEach { (name, value) -> values.add(name, XValue(value)) }
          JupyterRuntimeService.getInstance(project).reportVariables(file(words[1]), values)
        }
        "index" -> {
          val content = FileContentImpl(file(words[1]))
          ExtensionPointName<LexingIdIndexer>("com.intellij.idIndexer").extensionList.forEach { indexer ->
            indexer.map(content).forEach { (entry, mask) -> println("[index id] ${entry.word} $mask") }
          }
          ExtensionPointName<LexerBasedTodoIndexer>("com.intellij.todoIndexer").extensionList.forEach { indexer ->
            indexer.map(content).forEach { (entry, count) -> println("[index todo] ${entry.pattern} $count") }
          }
        }
        "server" -> {
          val configuration = JupyterManagedServerConfiguration(module)
          // Any second word other than "start" stops the server.
          if (words[1] == "start") {
            val execution = JupyterServerService.instance.startManagedServer(configuration)
            execution.addStateListener { println("[server] ${it.javaClass.simpleName}") }
            println("[server] ${execution.state.javaClass.simpleName}")
            val deferred = (execution as JupyterServerExecutionImpl).connectionDeferred
            // Waits up to 60 s for the connection. A timeout and a failed deferred both give null
            // and print nothing more.
            val started = runBlocking { withTimeoutOrNull(60_000) { runCatching { deferred.await() }.getOrNull() } }
            started?.let { println("[server] at ${it.url} with token ${it.authHandler.token}") }
          }
          else {
            val execution = JupyterServerService.instance.getCurrentExecution(configuration)
            runBlocking { JupyterServerService.instance.stopManagedServer(configuration).join() }
            // After the stop job completes, polls until the execution that was current before
            // stopping reaches the finished state. With no execution, it goes straight on.
            while (execution != null && execution.state != JupyterServerFinished) Thread.sleep(100)
          }
        }
        "modules" -> {
          println("[modules] for a Jupyter server: " + JupyterServerRunConfigurationModulesProvider.modulesFor(project).joinToString { it.name })
          ModuleManager.getInstance(project).modules.forEach { println("[modules] ${it.name} ${ModuleRootManager.getInstance(it).contentRootUrls}") }
        }
        "quit" -> break
        else -> println("Unknown command: ${words[0]}")
      }
    }
    catch (e: Exception) {
      println("[error] ${e.message ?: e}")
    }
    // After every command, waits up to 120 s for background tasks. The empty EDT block then runs
    // after EDT work already queued, so output appears before the next line is read.
    ProgressManager.getInstance().waitForBackgroundTasks(120_000)
    edt {}
  }
  // Ends the process even if other non-daemon threads are still running.
  System.exit(0)
}

/** The host's own copy of project files: their list, and their paths as text. */
private class FilesTransferable(nodes: List<AbstractTreeNode<*>>) : Transferable {
  /**
   * Only PSI-backed nodes contribute files, so remote nodes are left out.
   */
  private val files = nodes.mapNotNull { (it as? BasePsiNode<*>)?.getVirtualFile()?.toNioPath()?.toFile() }
  override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor)
  override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
  /**
   * The string flavor gives the paths one per line, and any other flavor gives the file list.
   */
  override fun getTransferData(flavor: DataFlavor): Any = if (flavor == DataFlavor.stringFlavor) files.joinToString("\n") else files
}
