// Stand-in for the notebook core: a reentrant critical section over a state object.
package com.intellij.notebooks.core

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LockCriticalSection<T>(private val state: T) {
  private val lock = ReentrantLock()
  operator fun <R> invoke(block: T.() -> R): R = lock.withLock { state.block() }
}
