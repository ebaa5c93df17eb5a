// Stand-in for the host IDE: common UI texts.
package com.intellij

object CommonBundle {
  private val texts = mapOf("title.error" to "Error")
  fun message(key: String, vararg params: Any): String = texts[key] ?: key
}
