/*
 * Leaf tree node for one file on a remote Jupyter server, which opens that file in an editor when
 * navigated. update shows the path's name with the icon of the file type registered for that name.
 * navigate turns the remote path into a virtual file inside a coroutine and then opens it later on
 * the UI thread, and contains ties editor files back to this node by comparing remote paths.
 */
package com.intellij.jupyter.py.ui.remote

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.launch

class JupyterRemoteFileNode(project: Project, remotePath: JupyterRemotePath,
                            settings: ViewSettings?) : JupyterRemoteNode(project, remotePath, settings) {

  val fileName = remotePath.name

  override fun getChildren(): Collection<AbstractTreeNode<*>> {
    return arrayListOf()
  }

  override fun update(presentation: PresentationData) {
    // A path with no name leaves the presentation untouched, so the node gets no text or icon.
    if (fileName != null) {
      presentation.setPresentableText(fileName)
      presentation.setIcon(FileTypeRegistry.getInstance().getFileTypeByFileName(fileName).icon)
    }
  }

  override fun canNavigate(): Boolean = true

  override fun navigate(requestFocus: Boolean) {
    // The file is resolved in the project's notebook coroutine scope, so navigate returns before
    // the file is opened.
    NotebookDisposable.forProject(project).launch {
      val file = JupyterRemoteFileSystem.getInstance().openAsVirtualFile(remotePath)
      // The editor is opened through invokeLater so that FileEditorManager is used on the UI
      // thread, and the true argument focuses the opened editor.
      invokeLater {
        FileEditorManagerEx.getInstanceEx(project!!).openFile(file, true)
      }
    }
  }

  override fun contains(file: VirtualFile): Boolean = file is JupyterRemoteVirtualFile && file.remotePath == remotePath

  override fun isAlwaysLeaf(): Boolean = true
}
