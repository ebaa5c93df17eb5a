// Stand-in for the host IDE: the clipboard (in process, newest entry first; one instance, the Ex one).
package com.intellij.openapi.ide

import com.intellij.ide.CopyPasteManagerEx
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.datatransfer.Transferable
import java.util.concurrent.CopyOnWriteArrayList

open class CopyPasteManager {
  fun interface ContentChangedListener {
    fun contentChanged(oldTransferable: Transferable?, newTransferable: Transferable?)
  }

  private val contents = ArrayList<Transferable>()
  private val listeners = CopyOnWriteArrayList<ContentChangedListener>()

  open val allContents: Array<Transferable> get() = synchronized(contents) { contents.toTypedArray() }
  open fun getContents(): Transferable? = synchronized(contents) { contents.firstOrNull() }

  open fun setContents(content: Transferable) {
    // The history grows without limit here, unlike IntelliJ, which trims it to a configured number
    // of entries.
    val old = synchronized(contents) { contents.firstOrNull().also { contents.remove(content); contents.add(0, content) } }
    listeners.forEach { it.contentChanged(old, content) }
  }

  // Dropping an entry does not notify listeners.
  open fun removeContent(t: Transferable) { synchronized(contents) { contents.remove(t) } }

  fun addContentChangedListener(listener: ContentChangedListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  companion object {
    private val shared: CopyPasteManager by lazy { CopyPasteManagerEx() }
    fun getInstance(): CopyPasteManager = shared
  }
}
