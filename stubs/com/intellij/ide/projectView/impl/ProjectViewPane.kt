// Stand-in for the host IDE: the Project view pane, a tree built eagerly on its own background thread.
package com.intellij.ide.projectView.impl

import com.intellij.ide.IdeView
import com.intellij.ide.PasteProvider
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.util.DirectoryChooserUtil
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSinkMap
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDirectoryImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.tree.TreeVisitor
import com.intellij.ui.treeStructure.BgtAwareTreeModel
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

class ProjectViewPane(val project: Project) {
  private val exec = Executors.newSingleThreadExecutor { Thread(it, "Project view").apply { isDaemon = true } }
  private val model = Model()
  val tree = JTree(model)
  @Volatile private var lastChange = 0L
  @Volatile var selectedNodes: List<AbstractTreeNode<*>> = emptyList()
    private set
  private val providers get() = ExtensionPointName<TreeStructureProvider>("com.intellij.treeStructureProvider").getExtensions(project)
  private val root get() = model.root as DefaultMutableTreeNode

  init { rebuild() }

  private inner class Model : DefaultTreeModel(null), BgtAwareTreeModel, TreeVisitor.Acceptor {
    override fun accept(visitor: TreeVisitor): Promise<TreePath?> = AsyncPromise(CompletableFuture.supplyAsync({ find(TreePath(root), visitor) }, exec))
  }

  /**
   * SKIP_CHILDREN and SKIP_SIBLINGS both just drop this path, so after SKIP_SIBLINGS the remaining
   * siblings are still visited. In the platform's tree visiting, SKIP_SIBLINGS skips them.
   */
  private fun find(path: TreePath, visitor: TreeVisitor): TreePath? = when (visitor.visit(path)) {
    TreeVisitor.Action.INTERRUPT -> path
    TreeVisitor.Action.CONTINUE -> (path.lastPathComponent as DefaultMutableTreeNode).children().toList().firstNotNullOfOrNull { find(path.pathByAddingChild(it), visitor) }
    else -> null
  }

  // A node's children pass through every structure provider in turn; leaves are not expanded.
  private fun build(node: DefaultMutableTreeNode) {
    node.removeAllChildren()
    val n = node.userObject as AbstractTreeNode<*>
    if (n.isAlwaysLeaf()) return
    providers.fold(n.getChildren()) { kids, p -> p.modify(n, kids.toMutableList(), ViewSettings.DEFAULT) }.forEach {
      it.parent = n
      node.add(DefaultMutableTreeNode(it).also(::build))
    }
  }

  fun rebuild() = exec.execute {
    model.setRoot(DefaultMutableTreeNode(ProjectViewProjectNode(project, ViewSettings.DEFAULT)).also(::build))
    lastChange = System.currentTimeMillis()
  }

  fun updateFrom(path: TreePath, structure: Boolean, updateChildren: Boolean) = exec.execute {
    val node = path.lastPathComponent as DefaultMutableTreeNode
    if (node.root === root) {
      build(node)
      model.nodeStructureChanged(node)
      lastChange = System.currentTimeMillis()
    }
  }

  private fun <T> onPane(block: () -> T): T = exec.submit(Callable(block)).get()

  /** Waits until the tree has not changed for [quietMs] (remote listings load asynchronously); false on timeout. */
  fun waitForIdle(timeoutMs: Long, quietMs: Long = 1000): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
      onPane {}
      if (System.currentTimeMillis() - lastChange >= quietMs) return true
      Thread.sleep(50)
    }
    return false
  }

  fun nodes(): List<AbstractTreeNode<*>> = onPane { root.preorderEnumeration().toList().map { (it as DefaultMutableTreeNode).userObject as AbstractTreeNode<*> } }

  fun printTree(): String = onPane {
    root.preorderEnumeration().toList().joinToString("\n") { node ->
      node as DefaultMutableTreeNode
      "  ".repeat(node.level) + PresentationData().also { (node.userObject as AbstractTreeNode<*>).update(it) }.renderedText()
    }
  }

  fun select(nodes: Collection<AbstractTreeNode<*>>) { selectedNodes = nodes.toList() }

  fun dataContext(): DataContext = DataSinkMap().also { sink ->
    val files = selectedNodes.mapNotNull { (it as? ProjectViewNode<*>)?.getVirtualFile() }
    sink[CommonDataKeys.VIRTUAL_FILE] = files.firstOrNull()
    sink[CommonDataKeys.VIRTUAL_FILE_ARRAY] = files.toTypedArray()
    sink[CommonDataKeys.NAVIGATABLE_ARRAY] = selectedNodes.filterIsInstance<Navigatable>().toTypedArray<Any>()
    sink[LangDataKeys.IDE_VIEW] = IdeViewForProjectViewPane { this }
    sink[CommonDataKeys.PROJECT] = project
    sink[PlatformDataKeys.PASTE_PROVIDER] = FilePasteProviders
    providers.forEach { it.uiDataSnapshot(sink, selectedNodes) }
  }
}

// The pane's own paste on project nodes: the first registered file paste provider that can paste there.
private object FilePasteProviders : PasteProvider {
  private val providers get() = ExtensionPointName<PasteProvider>("com.intellij.filePasteProvider").extensionList
  override fun performPaste(dataContext: DataContext) { providers.firstOrNull { it.isPastePossible(dataContext) }?.performPaste(dataContext) }
  override fun isPastePossible(dataContext: DataContext) = providers.any { it.isPastePossible(dataContext) }
  override fun isPasteEnabled(dataContext: DataContext) = isPastePossible(dataContext)
}

// Directories of the pane's selection (a file stands for its folder).
class IdeViewForProjectViewPane(private val supplier: () -> ProjectViewPane?) : IdeView {
  override fun getDirectories(): Array<PsiDirectory> = supplier()?.selectedNodes.orEmpty().mapNotNull {
    it.value as? PsiDirectory ?: (it.value as? PsiFile)?.virtualFile?.parent?.let(::PsiDirectoryImpl)
  }.distinct().toTypedArray()

  override fun getOrChooseDirectory() = DirectoryChooserUtil.getOrChooseDirectory(this)

  /**
   * This stub only replaces the pane's selection with the nodes whose value equals the element,
   * and an empty selection if none match. The IDE's view also opens a selected file in the editor.
   */
  override fun selectElement(element: PsiElement) {
    supplier()?.let { pane -> pane.select(pane.nodes().filter { it.value == element }) }
  }
}
