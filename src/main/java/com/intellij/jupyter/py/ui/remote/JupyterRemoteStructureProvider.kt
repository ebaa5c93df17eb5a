/*
 * Adds remote Jupyter server directories to the project view tree and supplies data for actions on
 * them. `modify` appends one cached authority node for each configured remote authority under
 * matching parent nodes. It also starts background work so the authority directory exists in the
 * remote file system, then strips PSI directory children backed by remote virtual files.
 * `uiDataSnapshot` publishes delete, file, navigation, IDE view and copy/cut/paste data for
 * selections of remote nodes. `MyListener` drops cached nodes for removed authorities and
 * refreshes the view.
 */
package com.intellij.jupyter.py.ui.remote

import com.intellij.ide.IdeView
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.IdeViewForProjectViewPane
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.util.DirectoryChooserUtil
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.JupyterRemoteServersSettingsListener
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.ui.JupyterServersNodeMarker
import com.intellij.jupyter.core.jupyter.ui.NoJupyterServersNodeMarker
import com.intellij.jupyter.py.ui.remote.providers.JupyterRemoteCopyPasteProvider
import com.intellij.jupyter.py.ui.remote.providers.JupyterRemoteDeleteProvider
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.file.PsiDirectoryFactory
import com.intellij.ui.treeStructure.BgtAwareTreeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class JupyterRemoteStructureProvider(val project: Project) : TreeStructureProvider, DumbAware {
  override fun modify(
    parent: AbstractTreeNode<*>,
    children: MutableCollection<AbstractTreeNode<*>>,
    settings: ViewSettings?,
  ): Collection<AbstractTreeNode<*>> {
    // With no current pane the tree and model are null, so no authority nodes are added, but the
    // filtering at the end still runs.
    val tree = ProjectView.getInstance(project).currentProjectViewPane?.tree

    val model = tree?.model

    if (model != null) {
      // Authority nodes are added only when the model is a `BgtAwareTreeModel`; otherwise an error
      // is logged and only the filtering applies.
      if (model !is BgtAwareTreeModel) {
        LOG.error("The project view does not support asynchronous loading. Remote Jupyter servers won't be shown to avoid UI freezes.")
      }
      else if (parent is ProjectViewProjectNode && parent !is NoJupyterServersNodeMarker || parent is JupyterServersNodeMarker) {
        JupyterConnectionParametersSettings.getInstance(project)
          .connectionSettingsForRemoteAuthorities
          .keys
          .forEach { authorityName ->
            // Make sure the authority directory exists in the VFS
            NotebookDisposable.forProject(project).launch(Dispatchers.IO) {
              JupyterRemoteFileSystem.getInstance().getOrCreateAuthorityDirectory(authorityName)
            }

            // Going through the project's cache service hands back the same node for an authority
            // name on repeated calls, unless it was forgotten in between.
            children.add(project.service<JupyterRemoteAuthorityNodeCache>().getOrCreateAuthorityNode(authorityName, settings))
          }
      }
    }

    // Runs for every parent, including when the tree or model is missing or the model type check
    // failed.
    return filterOutJupyterServerModules(children)
  }

  /**
   * Removes entries in place through the iterator, so the returned collection is the same mutable
   * collection that was passed in.
   */
  private fun filterOutJupyterServerModules(children: MutableCollection<AbstractTreeNode<*>>): Collection<AbstractTreeNode<*>> {
    val childrenIt = children.iterator()

    while (childrenIt.hasNext()) {
      val next = childrenIt.next().value

      if (next is PsiDirectory && next.virtualFile is JupyterRemoteVirtualFile) {
        childrenIt.remove()
      }
    }

    return children
  }

  override fun uiDataSnapshot(sink: DataSink, selection: Collection<AbstractTreeNode<*>>) {
    val remoteNodes = selection.filterIsInstance<JupyterRemoteNode>()

    if (remoteNodes.isEmpty()) {
      return
    }

    // Set as soon as any remote node is selected, even in a mixed selection, and it receives the
    // whole selection, not only the remote nodes.
    sink.set(PlatformDataKeys.DELETE_ELEMENT_PROVIDER, JupyterRemoteDeleteProvider(project, selection))

    // The remaining keys are published only when every selected node is remote. For example, two
    // remote nodes plus one local node yield only the delete provider.
    if (remoteNodes.size != selection.size) {
      return
    }

    val node = remoteNodes.first()

    // The single file and the navigatable come from the first remote node, while the array
    // collects the non-null files of all selected remote nodes.
    sink[PlatformDataKeys.VIRTUAL_FILE] = node.virtualFile
    sink[PlatformDataKeys.VIRTUAL_FILE_ARRAY] = remoteNodes.mapNotNull { it.virtualFile }.toTypedArray()
    sink[LangDataKeys.IDE_VIEW] = getIdeView(selection)
    sink[CommonDataKeys.NAVIGATABLE] = node

    JupyterRemoteCopyPasteProvider().let {
      sink[PlatformDataKeys.COPY_PROVIDER] = it
      sink[PlatformDataKeys.CUT_PROVIDER] = it
      sink[PlatformDataKeys.PASTE_PROVIDER] = it
    }
  }

  private fun getIdeView(selected: Collection<AbstractTreeNode<*>>): IdeView {
    // The view and its directories belong to this provider's project, however many are open.
    val projectViewPane = ProjectView.getInstance(project).currentProjectViewPane

    return object : IdeView {
      private val delegate = IdeViewForProjectViewPane { projectViewPane }

      override fun getDirectories(): Array<PsiDirectory> {
        val factory = PsiDirectoryFactory.getInstance(project)

        // A composite node supplies its own file, and a file or loading node supplies its
        // parent's. The cast requires that parent to be a composite node, and null files are
        // dropped before PSI directories are created.
        return selected.filterIsInstance<JupyterRemoteNode>().mapNotNull {
          when (it) {
            is JupyterRemoteCompositeNode -> it.virtualFile
            is JupyterRemoteFileNode, is JupyterRemoteLoadingNode -> (it.parent as JupyterRemoteCompositeNode).virtualFile
          }
        }.map { factory.createDirectory(it) }.toTypedArray()
      }

      override fun getOrChooseDirectory(): PsiDirectory? {
        return DirectoryChooserUtil.getOrChooseDirectory(this)
      }

      override fun selectElement(element: PsiElement) {
        delegate.selectElement(element)
      }
    }
  }

  /**
   * Listens for changes to remote server settings and keeps the cached authority nodes and the
   * project view in step with them.
   */
  class MyListener(val project: Project) : JupyterRemoteServersSettingsListener {
    override fun changed(oldSettings: Map<String, ConfiguredServerJupyterModuleConnectionSettings>, newSettings: Map<String, ConfiguredServerJupyterModuleConnectionSettings>) {
      // Equal maps leave the cache alone and skip the refresh. Removed authorities are forgotten
      // only if the cache service already exists, so it is never created just to be cleared.
      if (oldSettings == newSettings) {
        return
      }

      (oldSettings.keys - newSettings.keys).forEach { deletedAuthority ->
        project.getServiceIfCreated(JupyterRemoteAuthorityNodeCache::class.java)?.forgetAuthorityNode(deletedAuthority)
      }

      // The refresh runs at once on the dispatch thread and is otherwise deferred with
      // `invokeLater`.
      if (!ApplicationManager.getApplication().isDispatchThread) {
        ApplicationManager.getApplication().invokeLater {
          ProjectView.getInstance(project).refresh()
        }
      }
      else {
        ProjectView.getInstance(project).refresh()
      }
    }
  }

  companion object {
    private val LOG = logger<JupyterRemoteStructureProvider>()
  }
}
