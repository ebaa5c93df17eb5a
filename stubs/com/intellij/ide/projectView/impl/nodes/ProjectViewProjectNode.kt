// Stand-in for the host IDE: the Project view's project, directory and file nodes (local folders on disk).
package com.intellij.ide.projectView.impl.nodes

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.rootManager
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager

class ProjectViewProjectNode(project: Project, settings: ViewSettings?) : ProjectViewNode<Project>(project, project, settings) {
  override fun getChildren(): Collection<AbstractTreeNode<*>> = ModuleManager.getInstance(project).modules
    .flatMap { it.rootManager.contentRoots.asIterable() }.distinct()
    .mapNotNull { PsiManager.getInstance(project).findDirectory(it) }.map { PsiDirectoryNode(project, it, settings) }

  override fun update(presentation: PresentationData) = presentation.setPresentableText(project.name)
}

abstract class BasePsiNode<T : PsiFileSystemItem>(project: Project, value: T, settings: ViewSettings?) : ProjectViewNode<T>(project, value, settings) {
  override fun getVirtualFile() = value.virtualFile
  override fun update(presentation: PresentationData) = presentation.setPresentableText(value.name)
}

// Hidden entries and build output ("target") are left out; folders come first.
class PsiDirectoryNode(project: Project, value: PsiDirectory, settings: ViewSettings?) : BasePsiNode<PsiDirectory>(project, value, settings) {
  /**
   * Only names decide what is hidden here. The IntelliJ Project view shows dotfiles such as
   * .gitignore and, by default, excluded folders. It hides only entries that match its
   * ignored-files patterns.
   */
  override fun getChildren(): Collection<AbstractTreeNode<*>> {
    val psi = PsiManager.getInstance(project)
    return value.virtualFile.children.filter { !it.name.startsWith(".") && !(it.isDirectory && it.name == "target") }
      .sortedWith(compareBy({ !it.isDirectory }, { it.name }))
      .map { f -> psi.findDirectory(f)?.let { PsiDirectoryNode(project, it, settings) } ?: PsiFileNode(project, psi.findFile(f)!!, settings) }
  }
}

class PsiFileNode(project: Project, value: PsiFile, settings: ViewSettings?) : BasePsiNode<PsiFile>(project, value, settings) {
  override fun isAlwaysLeaf() = true
  override fun canNavigate() = true
  override fun navigate(requestFocus: Boolean) { FileEditorManager.getInstance(project).openFile(value.virtualFile, requestFocus) }
}
