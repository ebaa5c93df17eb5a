// Stand-in for the host IDE: services and their containers.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

/** The application or a project: services created on first use, a message bus, a coroutine scope. */
abstract class ComponentManager(parentBus: MessageBus?) : UserDataHolderBase(), Disposable {
  val messageBus = MessageBus(parentBus)
  private val parentBus = parentBus
  private val services = ConcurrentHashMap<Class<*>, Any>()

  @Volatile
  var isDisposed = false
    private set
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default +
                                                      CoroutineExceptionHandler { _, e -> Logger.getInstance(javaClass).error("Coroutine failed", e) })

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass] as T?

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T {
    // Any class with a usable constructor is created on demand, unlike IntelliJ, which only
    // supplies services that are registered or annotated with @Service.
    services[serviceClass]?.let { return it as T }
    synchronized(services) {
      services[serviceClass]?.let { return it as T }
      val instance = instantiate(serviceClass)
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(this, instance)
      return instance
    }
  }

  private fun <T : Any> instantiate(cls: Class<T>): T {
    val scope = coroutineScope.childScope()
    for (ctor in cls.declaredConstructors.sortedByDescending { it.parameterCount }) {
      val args = ctor.parameterTypes.map {
        when {
          it.isInstance(this) -> this
          it == CoroutineScope::class.java -> scope
          else -> null
        }
      }
      if (args.any { it == null }) continue
      ctor.isAccessible = true
      return cls.cast(ctor.newInstance(*args.toTypedArray()))
    }
    error("No usable constructor for service ${cls.name}")
  }

  private fun CoroutineScope.childScope() = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext[Job]))

  override fun dispose() {
    isDisposed = true
    coroutineScope.cancel()
    messageBus.dispose(parentBus)
  }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
