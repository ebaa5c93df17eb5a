// Stand-in for the host IDE: process handlers, their listeners and events.
package com.intellij.execution.process

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

class ProcessEvent(processHandler: ProcessHandler, val text: String? = null, val exitCode: Int = 0)

object ProcessOutputTypes {
  val STDOUT = Key<Any>("stdout")
  val STDERR = Key<Any>("stderr")
  val SYSTEM = Key<Any>("system")
}

abstract class ProcessHandler : UserDataHolderBase() {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminating = AtomicBoolean()

  fun addProcessListener(listener: ProcessListener) { listeners += listener }
  open fun startNotify() = listeners.forEach { it.startNotified(ProcessEvent(this)) }
  /**
   * This stub calls destroyProcessImpl straight away, whereas the IDE's handler first tells its
   * listeners that the process will terminate.
   */
  open fun destroyProcess() = destroyProcessImpl()
  protected abstract fun destroyProcessImpl()

  protected fun notifyProcessTerminated(exitCode: Int) {
    if (!terminating.compareAndSet(false, true)) return
    listeners.forEach { it.processTerminated(ProcessEvent(this, null, exitCode)) }
  }

  fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
}

open class OSProcessHandler(val process: Process, commandLine: String) : ProcessHandler() {
  @Volatile private var started = false

  override fun startNotify() {
    super.startNotify()
    started = true
    val readers = listOf(process.inputStream to ProcessOutputTypes.STDOUT, process.errorStream to ProcessOutputTypes.STDERR).map { (s, type) ->
      thread(isDaemon = true) { s.bufferedReader().forEachLine { notifyTextAvailable(it + "\n", type) } }
    }
    thread(isDaemon = true) {
      val code = process.waitFor()
      readers.forEach { it.join() }
      notifyProcessTerminated(code)
    }
  }

  // Ends the whole process tree (kernels included); forcibly if it is still alive after 5 s.
  override fun destroyProcessImpl() {
    val all = process.descendants().toList() + process.toHandle()
    all.forEach { it.destroy() }
    thread(isDaemon = true) {
      if (!process.waitFor(5, TimeUnit.SECONDS)) all.forEach { it.destroyForcibly() }
      if (!started) notifyProcessTerminated(process.waitFor())
    }
  }
}

object ProcessTerminatedListener {
  fun attach(handler: ProcessHandler, project: Project?) = handler.addProcessListener(object : ProcessListener {
    override fun processTerminated(event: ProcessEvent) =
      handler.notifyTextAvailable("\nProcess finished with exit code ${event.exitCode}\n", ProcessOutputTypes.SYSTEM)
  })
}
