// Stand-in for the host IDE: message buses and topics.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  /**
   * Topics are equal when their listener classes are, and handlers are found by class, so topics
   * that share a listener interface share subscribers here, whereas the IDE ties each subscription
   * to its own topic object.
   */
  override fun equals(other: Any?) = other is Topic<*> && other.listenerClass == listenerClass
  override fun hashCode() = listenerClass.hashCode()
  override fun toString() = displayName

  companion object {
    fun <L : Any> create(name: String, listenerClass: Class<L>): Topic<L> = Topic(name, listenerClass)
  }
}

interface MessageBusConnection : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)
  fun disconnect()
}

/** A bus delivers to its own subscribers and to those of its child buses (the projects' buses). */
class MessageBus(parent: MessageBus? = null) {
  private val subscribers = CopyOnWriteArrayList<Pair<Class<*>, Any>>()
  private val children = CopyOnWriteArrayList<MessageBus>()

  init {
    parent?.children?.add(this)
  }

  private inner class Connection : MessageBusConnection {
    private val mine = ArrayList<Pair<Class<*>, Any>>()

    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val entry = topic.listenerClass to handler
      synchronized(mine) { mine.add(entry) }
      subscribers.add(entry)
    }

    override fun disconnect() {
      synchronized(mine) { subscribers.removeAll(mine.toSet()); mine.clear() }
    }

    override fun dispose() = disconnect()
  }

  fun connect(): MessageBusConnection = Connection()

  fun connect(parentDisposable: Disposable): MessageBusConnection = Connection().also { Disposer.register(parentDisposable, it) }

  fun connect(scope: CoroutineScope): MessageBusConnection =
    Connection().also { c -> scope.coroutineContext[Job]?.invokeOnCompletion { c.disconnect() } }

  /** Detaches this bus from its parent, so it no longer receives the parent's messages. */
  fun dispose(parent: MessageBus?) {
    parent?.children?.remove(this)
    subscribers.clear()
  }

  private fun handlers(listenerClass: Class<*>): List<Any> =
    subscribers.filter { it.first == listenerClass }.map { it.second } + children.flatMap { it.handlers(listenerClass) }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) {
        return@newProxyInstance when (method.name) {
          "hashCode" -> System.identityHashCode(proxy)
          "equals" -> proxy === args?.get(0)
          else -> "publisher of $topic"
        }
      }
      for (handler in handlers(topic.listenerClass)) {
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    } as L
}
