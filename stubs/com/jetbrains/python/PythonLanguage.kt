// Stand-in for the Python plug-in: the Python language and its indexing lexer.
package com.jetbrains.python

import com.intellij.lang.Language
import com.intellij.lexer.Lexer
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer
import com.intellij.psi.search.UsageSearchContext
import com.jetbrains.python.PyTokenKind.*

class PythonLanguage private constructor() : Language("Python") {
  companion object {
    @JvmField val INSTANCE = PythonLanguage()
    @JvmStatic fun getInstance(): PythonLanguage = INSTANCE
  }
}

enum class PyTokenKind { IDENTIFIER, KEYWORD, NUMBER, STRING, COMMENT, OPERATOR, SPACE, NEWLINE }

fun createPyIndexingLexer(consumer: OccurrenceConsumer): Lexer = PyIndexingLexer(consumer)

private val KEYWORDS = ("False None True and as assert async await break class continue def del elif else except finally " +
  "for from global if import in is lambda nonlocal not or pass raise return try while with yield").split(' ').toSet()
private val PREFIXES = setOf("r", "u", "b", "f", "br", "rb", "fr", "rf")
private val OPERATORS = "**= //= >>= <<= ... -> := == != <= >= ** // << >> += -= *= /= %= &= |= ^= @=".split(' ')
private val TODO = Regex("\\b(TODO|FIXME)\\b")

private class PyIndexingLexer(private val consumer: OccurrenceConsumer) : Lexer() {
  var bufferSequence: CharSequence = ""; private set
  override var tokenType: Any? = null; private set
  var tokenStart = 0; private set
  var tokenEnd = 0; private set
  private var end = 0

  // initialState is ignored, so lexing always starts outside any string or comment, unlike
  // platform lexers, which resume in the state given.
  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    bufferSequence = buffer; end = endOffset; tokenEnd = startOffset; advance()
  }

  override fun advance() {
    tokenStart = tokenEnd
    tokenType = if (tokenStart < end) lex() else null
    val b = bufferSequence
    when (tokenType) {
      IDENTIFIER -> consumer.addOccurrence(b, tokenStart, tokenEnd, UsageSearchContext.IN_CODE)
      STRING -> words(UsageSearchContext.IN_STRINGS)
      COMMENT -> {
        words(UsageSearchContext.IN_COMMENTS)
        TODO.findAll(b.subSequence(tokenStart, tokenEnd)).forEach { consumer.incTodoOccurrence(it.value) }
      }
      else -> {}
    }
  }

  private fun at(i: Int) = if (i < end) bufferSequence[i] else '\u0000'
  private fun word(c: Char) = c == '_' || c.isLetterOrDigit()
  private fun eol(c: Char) = c == '\n' || c == '\r'

  private fun words(mask: Int) {
    var i = tokenStart
    while (i < tokenEnd && word(at(i))) i++ // a string's prefix
    while (i < tokenEnd) {
      if (!word(at(i))) { i++; continue }
      val s = i
      while (i < tokenEnd && word(at(i))) i++
      consumer.addOccurrence(bufferSequence, s, i, mask)
    }
  }

  private fun lex(): PyTokenKind {
    var i = tokenStart
    val c = at(i)
    val kind = when {
      c == '#' -> { while (i < end && !eol(at(i))) i++; COMMENT }
      eol(c) -> { while (eol(at(i))) i++; NEWLINE }
      c == ' ' || c == '\t' || c == '\u000c' || c == '\\' && eol(at(i + 1)) -> {
        while (true) {
          if (at(i) == ' ' || at(i) == '\t' || at(i) == '\u000c') i++
          else if (at(i) == '\\' && eol(at(i + 1))) i += if (at(i + 1) == '\r' && at(i + 2) == '\n') 3 else 2
          else break
        }
        SPACE
      }
      c.isDigit() || c == '.' && at(i + 1).isDigit() -> {
        val hex = c == '0' && at(i + 1) in "xX"
        while (word(at(i)) || at(i) == '.' || !hex && at(i) in "+-" && at(i - 1) in "eE") i++
        NUMBER
      }
      c == '"' || c == '\'' -> return string(i)
      word(c) -> {
        while (word(at(i))) i++
        val w = bufferSequence.substring(tokenStart, i)
        if ((at(i) == '"' || at(i) == '\'') && w.lowercase() in PREFIXES) return string(i)
        if (w in KEYWORDS) KEYWORD else IDENTIFIER
      }
      else -> {
        i += OPERATORS.firstOrNull { bufferSequence.startsWith(it, i) && i + it.length <= end }?.length ?: 1
        OPERATOR
      }
    }
    tokenEnd = i
    return kind
  }

  private fun string(quote: Int): PyTokenKind {
    val q = at(quote)
    val triple = at(quote + 1) == q && at(quote + 2) == q
    var i = quote + if (triple) 3 else 1
    while (i < end) {
      val ch = at(i)
      if (ch == '\\') i += 2
      else if (ch == q && (!triple || at(i + 1) == q && at(i + 2) == q)) { i += if (triple) 3 else 1; break }
      else if (!triple && eol(ch)) break
      else i++
    }
    tokenEnd = minOf(i, end)
    return STRING
  }
}
