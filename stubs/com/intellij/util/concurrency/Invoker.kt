// Stand-in for the host IDE: invokers (one background thread each).
package com.intellij.util.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.CancellablePromise

class Invoker private constructor(parent: Disposable) : Disposable {
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "Invoker").apply { isDaemon = true } }

  init { Disposer.register(parent, this) }

  fun <T> compute(task: () -> T): CancellablePromise<T> = AsyncPromise(CompletableFuture.supplyAsync(task, executor))
  override fun dispose() = executor.shutdown()

  companion object {
    fun forBackgroundThreadWithoutReadAction(parent: Disposable) = Invoker(parent)
  }
}
