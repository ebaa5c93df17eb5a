// Stand-in for the host IDE: background tasks and their progress.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

interface ProgressIndicator

class EmptyProgressIndicator : ProgressIndicator

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)
  abstract class Backgroundable(project: Project?, title: String) : Task(project, title)
}

class ProgressManager private constructor() {
  private val running = ConcurrentLinkedQueue<Future<*>>()

  /** Runs the task on a pooled thread; a failure is logged as an error. */
  fun run(task: Task) {
    running += ApplicationManager.getApplication().executeOnPooledThread {
      try { task.run(EmptyProgressIndicator()) }
      catch (t: Throwable) { Logger.getInstance(Task::class.java).error("Task '${task.title}' failed", t) }
    }
  }

  /** Waits until every task started so far (and any started meanwhile) ends; TimeoutException past the limit. */
  fun waitForBackgroundTasks(timeoutMs: Long) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
      val task = running.peek() ?: return
      task.get(maxOf(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
      running.remove(task)
    }
  }

  companion object {
    private val instance = ProgressManager()
    fun getInstance() = instance
  }
}
