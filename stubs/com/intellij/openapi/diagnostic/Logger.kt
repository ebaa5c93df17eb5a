// Stand-in for the host IDE: the log (warnings and errors go to standard error).
package com.intellij.openapi.diagnostic

interface ControlFlowException

class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean get() = false
  fun debug(message: String, t: Throwable? = null) {}
  /**
   * Info messages are dropped here, unlike IntelliJ, which writes them to its log.
   */
  fun info(message: String, t: Throwable? = null) {}
  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)
  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)
  private fun log(level: String, message: String, t: Throwable?) =
    System.err.println("[log $level] $category: $message" + (t?.let { " ($it)" } ?: ""))

  companion object {
    fun getInstance(category: Class<*>) = Logger(category.simpleName)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
