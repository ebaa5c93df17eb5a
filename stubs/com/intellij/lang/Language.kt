// Stand-in for the host IDE: languages.
package com.intellij.lang

open class Language(val id: String) {
  override fun toString() = id
}
