/*
 * Project view nodes for a remote Jupyter server tree. Composite nodes get their children from an
 * asynchronous loader, loading nodes are leaf placeholders, and error nodes show the message of a
 * failed listing. A project service reloads selected nodes. Node equality rests on the exact class
 * and the remote path, so a loading node and a composite node for the same path never compare
 * equal. Reloading invalidates a directory's path in the loader, or downloads a file again on the
 * IO dispatcher and then reloads its open document on the EDT.
 */
package com.intellij.jupyter.py.ui.remote

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A Project view node of an entry on a remote Jupyter server. Its value and toString() are its own
 * last path part: the loader finds nodes by comparing them with JupyterRemotePath.fullPathParts.
 */
sealed class JupyterRemoteNode(project: Project, val remotePath: JupyterRemotePath, settings: ViewSettings?) :
  ProjectViewNode<String>(project, remotePath.nameOrAuthority, settings) {

  override fun getVirtualFile(): VirtualFile? = JupyterRemoteFileSystem.getInstance().findFileByPath(remotePath)

  /**
   * True for the node's own path and any path below it, and only for remote virtual files.
   */
  override fun contains(file: VirtualFile): Boolean = file is JupyterRemoteVirtualFile && remotePath.isParentForOrEqual(file.remotePath)

  override fun toString(): String = remotePath.nameOrAuthority

  /**
   * Comparing exact classes keeps different node kinds from matching. hashCode uses only the path,
   * which still agrees with equals because equal nodes always have equal paths.
   */
  override fun equals(other: Any?): Boolean = other?.javaClass == javaClass && (other as JupyterRemoteNode).remotePath == remotePath

  override fun hashCode(): Int = remotePath.hashCode()
}

open class JupyterRemoteCompositeNode(project: Project, remotePath: JupyterRemotePath, settings: ViewSettings?) :
  JupyterRemoteNode(project, remotePath, settings) {

  open val isAuthorityNode: Boolean = false

  /**
   * Children are delegated to the project's loader each time the tree asks for them.
   */
  override fun getChildren(): List<AbstractTreeNode<*>> = JupyterRemoteNodeAsyncChildrenLoader.getInstance(project).getChildren(this)

  override fun update(presentation: PresentationData) = presentation.setPresentableText(value)

  override fun isAlwaysLeaf(): Boolean = false
}

class JupyterRemoteLoadingNode(project: Project, remotePath: JupyterRemotePath, settings: ViewSettings?) :
  JupyterRemoteNode(project, remotePath, settings) {

  override fun update(presentation: PresentationData) = presentation.setPresentableText(JupyterRemoteBundle.message("Jupyter.remote.loading"))

  override fun isAlwaysLeaf(): Boolean = true

  companion object {
    /**
     * The placeholder keeps the path and settings of the node it replaces, so it shares that
     * node's hash but never equals it.
     */
    fun fromNode(node: JupyterRemoteNode) = JupyterRemoteLoadingNode(node.project, node.remotePath, node.settings)
  }
}

/**
 * Stands in place of a directory's children whose listing failed.
 */
class JupyterRemoteErrorNode(project: Project, message: String, settings: ViewSettings?) : AbstractTreeNode<String>(project, message) {
  /**
   * The error message itself is the node's value and label.
   */
  override fun update(presentation: PresentationData) = presentation.setPresentableText(value)

  override fun isAlwaysLeaf(): Boolean = true
}

@Service(Service.Level.PROJECT)
class JupyterRemoteNodeReloadService(private val project: Project) {
  fun reloadNodes(nodes: List<JupyterRemoteNode>) {
    for (node in nodes) {
      // Loading placeholders have nothing to reload and are skipped.
      when (node) {
        is JupyterRemoteCompositeNode -> JupyterRemoteNodeAsyncChildrenLoader.getInstance(project).invalidatePath(node.remotePath)
        is JupyterRemoteFileNode -> NotebookDisposable.forProject(project).launch(Dispatchers.IO) {
          // Downloads the file again; an open editor then shows the new content.
          val file = JupyterRemoteFileSystem.getInstance().openAsVirtualFile(node.remotePath)
          // Only a document that is already loaded for the file is reloaded from disk.
          invokeLater { FileDocumentManager.getInstance().run { getDocument(file)?.let { reloadFromDisk(it) } } }
        }
        is JupyterRemoteLoadingNode -> {}
      }
    }
  }
}
