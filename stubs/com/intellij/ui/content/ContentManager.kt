// Stand-in for the host IDE: tool window contents (tabs).
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface Content : UserDataHolder, Disposable {
  var component: JComponent?
  val displayName: String?
  fun setShouldDisposeContent(value: Boolean)
}

class ContentManagerEvent(val content: Content)

interface ContentManagerListener {
  fun contentRemoved(event: ContentManagerEvent) {}
}

interface ContentManager {
  fun addContent(content: Content)
  fun addContent(content: Content, index: Int)
  fun removeContent(content: Content, dispose: Boolean): Boolean
  fun setSelectedContent(content: Content)
  val contents: Array<Content>
  fun addContentManagerListener(listener: ContentManagerListener)
  fun removeContentManagerListener(listener: ContentManagerListener)
  val contentCount: Int
  val isDisposed: Boolean
}

class ContentManagerImpl(private val toolWindowId: String) : ContentManager {
  private val list = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
  @Volatile override var isDisposed = false
  override val contents: Array<Content> get() = list.toTypedArray()
  override val contentCount get() = list.size
  override fun addContent(content: Content) = addContent(content, list.size)

  /**
   * Listeners are not told of additions here, unlike the IDE's manager, which reports added
   * content.
   */
  override fun addContent(content: Content, index: Int) {
    list.add(index, content)
    println("[toolwindow $toolWindowId] + ${content.displayName}")
  }

  /** Listeners already see the smaller count; the content is disposed after them. */
  override fun removeContent(content: Content, dispose: Boolean): Boolean {
    if (!list.remove(content)) return false
    println("[toolwindow $toolWindowId] - ${content.displayName}")
    listeners.forEach { it.contentRemoved(ContentManagerEvent(content)) }
    if (dispose) Disposer.dispose(content)
    return true
  }

  /**
   * Selection is not tracked here; the IDE's manager switches to the given tab.
   */
  override fun setSelectedContent(content: Content) {}
  override fun addContentManagerListener(listener: ContentManagerListener) { listeners += listener }
  override fun removeContentManagerListener(listener: ContentManagerListener) { listeners -= listener }
}

private class ContentImpl(override var component: JComponent?, override val displayName: String?) : UserDataHolderBase(), Content {
  private var disposeComponent = false
  override fun setShouldDisposeContent(value: Boolean) { disposeComponent = value }
  override fun dispose() { if (disposeComponent) (component as? Disposable)?.let { Disposer.dispose(it) } }
}

class ContentFactory private constructor() {
  fun createContent(component: JComponent?, displayName: String, isLockable: Boolean): Content = ContentImpl(component, displayName)

  companion object {
    private val instance = ContentFactory()
    fun getInstance() = instance
  }
}
