// Stand-in for the host IDE: the Project view, its nodes' presentation, settings and structure providers.
package com.intellij.ide.projectView

import com.intellij.ide.projectView.impl.ProjectViewPane
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.ide.util.treeView.PresentableNodeDescriptor.ColoredFragment
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon

class PresentationData {
  private var text: String? = null
  val coloredText = ArrayList<ColoredFragment>()
  fun setPresentableText(text: String?) { this.text = text }
  /**
   * The icon is dropped here, whereas the IDE's PresentationData stores it.
   */
  fun setIcon(icon: Icon?) {}
  fun addText(text: String?, attributes: SimpleTextAttributes) { coloredText += ColoredFragment(text.orEmpty(), attributes) }
  fun addText(fragment: ColoredFragment) { coloredText += fragment }
  fun renderedText() = if (coloredText.isEmpty()) text.orEmpty() else coloredText.joinToString("") { it.text }
}

interface ViewSettings {
  companion object { val DEFAULT: ViewSettings = object : ViewSettings {} }
}

interface TreeStructureProvider {
  fun modify(parent: AbstractTreeNode<*>, children: MutableCollection<AbstractTreeNode<*>>, settings: ViewSettings?): Collection<AbstractTreeNode<*>>
  fun uiDataSnapshot(sink: DataSink, selection: Collection<AbstractTreeNode<*>>) {}
}

abstract class ProjectViewNode<T>(project: Project, value: T, val settings: ViewSettings?) : AbstractTreeNode<T>(project, value) {
  open fun getVirtualFile(): VirtualFile? = null
  // Callers read `node.virtualFile`; the overridable getter stays the function above.
  @get:JvmName("virtualFileOrNull") val virtualFile: VirtualFile? get() = getVirtualFile()
}

// One pane, "ProjectPane", created on first use.
class ProjectView(val project: Project) {
  val currentProjectViewPane: ProjectViewPane by lazy { ProjectViewPane(project) }
  fun getProjectViewPaneById(id: String) = if (id == "ProjectPane") currentProjectViewPane else null
  /**
   * This stub rebuilds the whole tree from scratch, whereas the IDE's refresh updates the current
   * pane.
   */
  fun refresh() = currentProjectViewPane.rebuild()

  companion object {
    fun getInstance(project: Project): ProjectView = project.getService(ProjectView::class.java)
  }
}
