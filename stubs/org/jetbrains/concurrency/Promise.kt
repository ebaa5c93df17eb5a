// Stand-in for the host IDE: promises over CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

interface Promise<T> {
  fun onSuccess(handler: (T) -> Unit): Promise<T>
}

interface CancellablePromise<T> : Promise<T>

open class AsyncPromise<T>(val future: CompletableFuture<T>) : CancellablePromise<T> {
  override fun onSuccess(handler: (T) -> Unit) = apply { future.thenAccept(handler) }
}
