// Stand-in for the host IDE: where a word occurs (index masks).
package com.intellij.psi.search

object UsageSearchContext {
  const val IN_CODE = 1
  const val IN_COMMENTS = 2
  const val IN_STRINGS = 4
}
