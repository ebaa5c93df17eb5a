// Stand-in for the host IDE: where a word occurs (index masks).
package com.intellij.psi.search

object UsageSearchContext {
  const val IN_CODE = 1
  const val IN_COMMENTS = 2
  const val IN_STRINGS = 4
  const val IN_FOREIGN_LANGUAGES = 8
  const val IN_PLAIN_TEXT = 16
}
