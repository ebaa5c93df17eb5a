// Stand-in for the host IDE: the Run tool window, printed to stdout.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

class RunContentManager {
  /**
   * Output lines go to stdout with blank lines dropped, whereas the IDE shows them in a Run tab.
   */
  fun showRunContent(title: String, handler: ProcessHandler) {
    println("[run $title] started")
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) =
        event.text.orEmpty().lines().filter { it.isNotBlank() }.forEach { println("[run $title] $it") }
      override fun processTerminated(event: ProcessEvent) = println("[run $title] finished")
    })
  }

  companion object {
    private val instance = RunContentManager()
    fun getInstance(project: Project) = instance
  }
}
