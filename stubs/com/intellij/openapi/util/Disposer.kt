// Stand-in for the host IDE: the disposer tree, user data keys and small utilities.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val parents = HashMap<Disposable, Disposable>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  /**
   * A parent that was already disposed is accepted here without complaint, whereas the IDE's
   * Disposer throws when a child is registered under it.
   */
  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) {
      parents.remove(child)?.let { children[it]?.remove(child) }
      children.getOrPut(parent) { ArrayList() }.add(child)
      parents[child] = parent
    }
  }

  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty().toList()
    }
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}

class Key<T>(val name: String) {
  override fun toString() = name

  companion object {
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}

object NlsContexts {
  annotation class NotificationContent
}
