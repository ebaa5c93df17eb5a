// Stand-in for the host IDE: tool windows (the "Jupyter" one exists in every project).
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerImpl
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap

class ToolWindow internal constructor(id: String, private val onRemove: (ToolWindow) -> Unit) {
  private val contents = ContentManagerImpl(id)
  val contentManager: ContentManager get() = contents
  @Volatile var isActive = false
    private set
  @Volatile var isDisposed = false
    private set

  fun show(callback: (() -> Unit)? = null) {
    isActive = true
    callback?.invoke()
  }

  fun remove() {
    isActive = false
    isDisposed = true
    contents.isDisposed = true
    onRemove(this)
  }
}

class ToolWindowManager(project: Project) {
  private val windows = ConcurrentHashMap<String, ToolWindow>()

  /**
   * Only "Jupyter" is made on demand, and a new one replaces it after remove(); any other id gives
   * null here, while the IDE returns whatever windows are registered.
   */
  fun getToolWindow(id: String): ToolWindow? =
    if (id == "Jupyter") windows.computeIfAbsent(id) { ToolWindow(id) { windows.remove(id, it) } } else windows[id]

  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}

class IdeFocusManager private constructor() {
  /**
   * Does nothing here; the IDE's focus manager moves focus to the component.
   */
  fun requestFocus(c: Component, forced: Boolean) {}

  companion object {
    private val instance = IdeFocusManager()
    fun getGlobalInstance() = instance
  }
}
