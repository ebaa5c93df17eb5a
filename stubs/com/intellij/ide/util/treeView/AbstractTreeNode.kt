// Stand-in for the host IDE: tree nodes and their coloured text fragments.
package com.intellij.ide.util.treeView

import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.ui.SimpleTextAttributes

abstract class AbstractTreeNode<T>(val project: Project, val value: T) : Navigatable {
  var parent: AbstractTreeNode<*>? = null
  /**
   * A leaf by default here. In the IntelliJ Platform this method is abstract.
   */
  open fun getChildren(): Collection<AbstractTreeNode<*>> = emptyList()
  open fun update(presentation: PresentationData) {}
  open fun isAlwaysLeaf(): Boolean = false
  open fun contains(file: VirtualFile): Boolean = false
  override fun toString() = value.toString()
}

abstract class PresentableNodeDescriptor {
  class ColoredFragment(val text: String, attributes: SimpleTextAttributes)
}
