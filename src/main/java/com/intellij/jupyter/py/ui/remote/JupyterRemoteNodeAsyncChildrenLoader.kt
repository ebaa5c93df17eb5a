/*
 * Loads and caches the directory listings of remote Jupyter servers for project view nodes, and
 * runs each load on a background worker chosen by the path's authority. getChildren answers from
 * the failure set or the cache; otherwise it returns a loading placeholder and starts
 * promiseChildren. When that load ends, it stores the listing and refreshes the project view from
 * the node's path, so the tree asks again and gets the cached children. All shared collections sit
 * in one LockCriticalSection and are read or changed only inside criticalSection blocks. Listeners
 * for server settings, remote VFS events and local root changes keep the workers and the cache in
 * step.
 */
package com.intellij.jupyter.py.ui.remote

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.JupyterRemoteServersSettingsListener
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.ContentsApiModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.DirectoryModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.LeafContentsApiModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.getFileNode
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.remote.JupyterRemoteLocalRootManager
import com.intellij.jupyter.py.remote.vfs.getFileContentsApi
import com.intellij.notebooks.core.LockCriticalSection
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.concurrency.Invoker
import javax.swing.tree.DefaultMutableTreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly
import org.jetbrains.concurrency.CancellablePromise

@Service(Service.Level.PROJECT)
class JupyterRemoteNodeAsyncChildrenLoader(val project: Project, private val coroutineScope: CoroutineScope): Disposable {

  companion object {
    private val LOG = Logger.getInstance(JupyterRemoteNodeAsyncChildrenLoader::class.java)
    @JvmStatic
    fun getInstance(project: Project): JupyterRemoteNodeAsyncChildrenLoader = project.service()
  }

  /**
   * Holds every collection shared between the UI caller and the workers; the linked collections
   * keep insertion order.
   */
  private class CriticalSectionState {
    /**
     * A missing key means the directory was never loaded or was invalidated, and getChildren then
     * starts a new load.
     */
    val loadedChildrenCache = LinkedHashMap<JupyterRemotePath, MutableCollection<ContentsApiModel>>()
    /**
     * Checked before the cache, so a failed path shows an error node even if an older listing is
     * still cached.
     */
    val nodesFailedToLoad = LinkedHashSet<JupyterRemotePath>()
    val currentlyLoadingNodes = LinkedHashSet<JupyterRemotePath>()
    /**
     * Loads for the same authority are queued on the same Invoker.
     */
    val workersByAuthority = LinkedHashMap<String, Invoker>()
  }
  private val criticalSection = LockCriticalSection(CriticalSectionState())

  /**
   * For each removed authority, the worker is dropped under the lock, and then, outside the lock,
   * the authority is parsed as a path and invalidated if parsing succeeds; each new authority gets
   * a fresh worker.
   */
  private val connectionParameterSettingsListener = JupyterRemoteServersSettingsListener { old, new ->
    (old.keys - new.keys).forEach { removedAuthority ->
      criticalSection {
        workersByAuthority.remove(removedAuthority)
      }.let { JupyterRemotePath.parse(removedAuthority) }?.also { invalidatePath(it) }
    }
    (new.keys - old.keys).forEach { newAuthority ->
      criticalSection {
        workersByAuthority[newAuthority] =  createWorker()
      }
    }
  }

  /**
   * A created file reloads its parent listing, a change reloads the directory itself, and a
   * deletion only drops the parent's cached listing; any other event is ignored.
   */
  private val remoteVfsListener = JupyterVFileEvent.Listener { event ->
    when (event) {
      is JupyterVFileEvent.CreatedOnServer -> event.path.parent?.let { promiseChildren(it) }
      is JupyterVFileEvent.DeletedOnServer -> remoteFileDeleted(event.path)
      is JupyterVFileEvent.DirectoryContentChanged -> promiseChildren(event.path)
      else -> {}
    }
  }

  init {
    initListeners()
    initKnownAuthorities()
  }

  private fun initListeners() {
    // The connection is bound to the service's coroutine scope, so both subscriptions end when
    // that scope is cancelled.
    ApplicationManager.getApplication().messageBus.connect(coroutineScope).let {
      it.subscribe(JupyterConnectionParametersSettings.REMOTE_SERVERS_TOPIC, connectionParameterSettingsListener)
      it.subscribe(JupyterVFileEvent.TOPIC, remoteVfsListener)
    }
    // Clears listings and failures but keeps the workers; no refresh is done here, so each node
    // reloads the next time getChildren is called for it.
    JupyterRemoteLocalRootManager.onLocalRootChange {
      criticalSection {
        loadedChildrenCache.clear()
        nodesFailedToLoad.clear()
      }
    }
  }

  private fun initKnownAuthorities() {
    val knownAuthorities = JupyterConnectionParametersSettings.getInstance(project).knownAuthorities
    criticalSection {
      knownAuthorities.forEach { knownAuthority ->
        workersByAuthority[knownAuthority] =  createWorker()
      }
    }
  }

  /**
   * The Invoker takes this service as its parent Disposable, so it is disposed with the service.
   */
  private fun createWorker() =
    Invoker.forBackgroundThreadWithoutReadAction(this)

  /**
   * Creates a worker on demand for an authority that is not in the settings, so any path can be
   * loaded.
   */
  private fun <T> computeOnAssociatedThread(remotePath: JupyterRemotePath, block: () -> T): CancellablePromise<T> =
    criticalSection {
      if (!workersByAuthority.containsKey(remotePath.authority)) {
        workersByAuthority[remotePath.authority] = createWorker()
      }
      workersByAuthority.getValue(remotePath.authority).compute(block)
    }

  @ApiStatus.Internal
  internal fun getCachedChildren(remotePath: JupyterRemotePath): Collection<ContentsApiModel>? = criticalSection { loadedChildrenCache[remotePath] }

  @TestOnly
  fun isInCache(remotePath: JupyterRemotePath) = criticalSection { loadedChildrenCache.containsKey(remotePath) }

  /**
   * Chooses one of three cases in order: the error node if the last load failed, the cached
   * listing if there is one, or else the loading node while a load starts.
   */
  fun getChildren(node: JupyterRemoteNode): MutableList<AbstractTreeNode<*>> {
    return criticalSection {
      Pair(nodesFailedToLoad.contains(node.remotePath), loadedChildrenCache[node.remotePath]
      ).let { (nodeFailedToLoad, currentChildren) -> when {
        nodeFailedToLoad -> mutableListOf(
          JupyterRemoteErrorNode(node.project,
            JupyterRemoteBundle.message("Jupyter.remote.failed.to.load.remote"),
            node.settings
          ))
        currentChildren != null -> {
          // Collected into a set before the VFS children are merged in, so a child is dropped as a
          // duplicate only when the node classes compare equal.
          val nodes = (currentChildren.map {
            when (it) {
              is LeafContentsApiModel -> JupyterRemoteFileNode(node.project, node.remotePath.resolve(it.name), node.settings)
              is DirectoryModel -> JupyterRemoteCompositeNode(node.project, node.remotePath.resolve(it.name), node.settings)
            }
          }).toMutableSet()
          val vFile = JupyterRemoteFileSystem.getInstance().findFileByPath(node.remotePath)
          // VFS children are merged only when the subtree holds at least one file; for example, a
          // directory whose only child is an empty folder keeps just the server listing.
          if (vFile != null && vFile.isDirectory && !getAllLoadedChildrenAreEmptyDirectories(vFile)) {
            nodes.addAll(vFile.children.map {
              when (it.isDirectory) {
                true -> JupyterRemoteCompositeNode(node.project, node.remotePath.resolve(it.name), node.settings)
                else -> JupyterRemoteFileNode(node.project, node.remotePath.resolve(it.name), node.settings)
              }
            })
          }
          nodes.toMutableList()
        }
        else -> {
          promiseChildren(node.remotePath)
          mutableListOf(JupyterRemoteLoadingNode.fromNode(node))
        }
      }
      }
    }
  }

  /**
   * Returns true unless some visited directory has a non-directory child; for example, a/b/ with
   * only empty folders gives true, and a/x.ipynb gives false.
   */
  private fun getAllLoadedChildrenAreEmptyDirectories(directory: VirtualFile): Boolean {
    var result = true // because if directory has no children, we should also return true
    VfsUtilCore.visitChildrenRecursively(directory, object: VirtualFileVisitor<Any>() {
      override fun visitFile(file: VirtualFile): Boolean {
        val anyNonDirectoryChildExists = file.children.any { !it.isDirectory }
        if (anyNonDirectoryChildExists) {
          result = false
        }
        // Returning false stops the descent below this file only; the rest of the walk continues,
        // but result is already false.
        return !anyNonDirectoryChildExists
      }
    })
    return result
  }

  /**
   * Removes the path and all its descendants from the cache and from the failure set, then
   * refreshes the tree from the path so the affected nodes load again.
   */
  fun invalidatePath(remotePath: JupyterRemotePath) {
    // Очистили кеш для данного пути и всех его чилдренов
    criticalSection {
      loadedChildrenCache.keys
        .filter(remotePath::isParentForOrEqual)
        .forEach {
          loadedChildrenCache.remove(it)
        }
      // A failed listing is never cached, so its failure is cleared apart from the cache keys.
      nodesFailedToLoad.removeIf(remotePath::isParentForOrEqual)
    }
    updateProjectViewTreeFrom(remotePath.fullPathParts)
  }

  /**
   * Drops only the parent directory's listing, so the parent is loaded again on the next
   * getChildren call; the refresh is started while the lock is held.
   */
  private fun remoteFileDeleted(remotePath: JupyterRemotePath) {
    criticalSection {
      remotePath.parent?.also { parentDirectoryPath ->
        loadedChildrenCache.remove(parentDirectoryPath)
        updateProjectViewTreeFrom(parentDirectoryPath.fullPathParts)
      }
    }
  }

  /**
   * Fetches the listing with content = true; a null contents API or a non-directory result becomes
   * an empty list, and that empty list is cached like a real listing.
   */
  private fun promiseChildren(remotePath: JupyterRemotePath): CancellablePromise<MutableList<ContentsApiModel>> =
    computeOnAssociatedThread(remotePath) {
      val dirContents = try {
        criticalSection {
          currentlyLoadingNodes.add(remotePath)
        }
        remotePath.getFileContentsApi()
          ?.getFileNode(remotePath.jupyterPath, content = true)
          ?.let { it as? DirectoryModel }
          ?.content?.toMutableList() ?: mutableListOf()
      }
      catch(err: Exception) {
        // Control-flow exceptions such as cancellation are rethrown instead of being marked as a
        // load failure.
        if (err is ControlFlowException) { throw err }
        LOG.info("Failed to load project view nodes for '$remotePath': ", err)
        criticalSection {
          nodesFailedToLoad.add(remotePath)
        }
        // A failed load is not cached; getChildren checks nodesFailedToLoad first and shows an
        // error node until invalidatePath clears it. The tree is refreshed so that it asks again.
        updateProjectViewTreeFrom(remotePath.fullPathParts)
        return@computeOnAssociatedThread mutableListOf()
      }
      // The virtual file is opened on the IO dispatcher without waiting, so the cache update and
      // the refresh below can happen before the VFS has the file.
      coroutineScope.launch(Dispatchers.IO) {
        JupyterRemoteFileSystem.getInstance().openAsVirtualFile(remotePath, this)
      }
      criticalSection {
        updateCacheForPath(remotePath, dirContents)
        currentlyLoadingNodes.remove(remotePath)
      }
      updateProjectViewTreeFrom(remotePath.fullPathParts)
      dirContents
    }

  /**
   * On the first load of a path, entries for that path and its descendants are removed before the
   * new listing is stored; on later loads the existing collection is changed in place.
   */
  private fun updateCacheForPath(remotePath: JupyterRemotePath, newContents: MutableCollection<ContentsApiModel>) {
    criticalSection {
      val oldContents = loadedChildrenCache[remotePath]
      if (oldContents == null) {
        loadedChildrenCache.keys.removeIf(remotePath::isParentForOrEqual)
        loadedChildrenCache[remotePath] = newContents
      }
      else {
        // For example, old [a, b] and new [b, c] leave the same collection object holding [b, c],
        // so anyone holding the result of getCachedChildren sees the update.
        newContents.filter { !oldContents.contains(it) }.forEach { oldContents.add(it) }
        oldContents.filter { !newContents.contains(it) }.forEach { oldContents.remove(it) }
      }
    }
  }

  /**
   * The cast means the pane's tree model must implement TreeVisitor.Acceptor; when the visitor
   * finds a tree path, updateFrom refreshes the tree starting at that node.
   */
  private fun updateProjectViewTreeFrom(fullPathParts: List<String>) {
    // Only the "ProjectPane" of this service's project is refreshed.
    ProjectView.getInstance(project).getProjectViewPaneById("ProjectPane")
      ?.also { projectViewPane ->
        (projectViewPane.tree.model as TreeVisitor.Acceptor)
          .accept(createVisitor(fullPathParts))
          .onSuccess { treePath ->
            treePath?.let { projectViewPane.updateFrom(it, true, true) }
          }
      }
  }

  /**
   * Each tree node's component is the toString of every JupyterRemoteNode on its path from the
   * root; the target is compared with it element by element.
   */
  private fun createVisitor(fullPathParts: List<String>): TreeVisitor =
    object: TreeVisitor.ByComponent<List<String>, List<String>>(fullPathParts, {
      (it as DefaultMutableTreeNode).path
        .map { (it as DefaultMutableTreeNode).userObject }
        .filterIsInstance<JupyterRemoteNode>()
        .map { it.toString() }
    }) {
      // Returns true when every element of pathComponent equals the element of thisComponent at
      // the same index; for example, [srv, dir] against [srv, dir, f] gives true.
      override fun contains(pathComponent: List<String>, thisComponent: List<String>): Boolean {
        pathComponent.forEachIndexed { index, pathElement ->
          if (pathElement != thisComponent[index]) { return false }
        }
        return true
      }
    }

  /**
   * Workers are registered as children of this Disposable when they are created, so nothing else
   * is released here.
   */
  override fun dispose() {
  }
}
