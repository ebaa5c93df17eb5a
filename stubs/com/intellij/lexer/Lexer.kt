// Stand-in for the host IDE: lexers.
package com.intellij.lexer

abstract class Lexer {
  abstract fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int)
  abstract val tokenType: Any?
  abstract fun advance()
}
