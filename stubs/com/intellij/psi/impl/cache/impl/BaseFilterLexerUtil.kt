// Stand-in for the host IDE: id and TODO indexing by running an indexer's lexer over a file's text.
package com.intellij.psi.impl.cache.impl

import com.intellij.lexer.Lexer
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.IndexingDataKeys

interface IdAndToDoScannerBasedOnFilterLexer {
  fun createLexer(consumer: OccurrenceConsumer): Lexer
}

class OccurrenceConsumer(indexer: IdAndToDoScannerBasedOnFilterLexer?, private val needToDo: Boolean) {
  val ids = HashMap<IdIndexEntry, Int>()
  val todos = HashMap<TodoIndexEntry, Int>()

  fun addOccurrence(text: CharSequence, start: Int, end: Int, occurrenceMask: Int) {
    // The entry keeps the word's text, whereas the IDE's entry holds only a hash of it; masks from
    // repeated occurrences of one word are OR-ed together.
    ids.merge(IdIndexEntry(text.subSequence(start, end).toString()), occurrenceMask, Int::or)
  }

  fun incTodoOccurrence(pattern: String) { if (needToDo) todos.merge(TodoIndexEntry(pattern), 1, Int::plus) }
}

object BaseFilterLexerUtil {
  fun calcIdEntries(content: FileContent, indexer: IdAndToDoScannerBasedOnFilterLexer): Map<IdIndexEntry, Int> = scan(content, indexer, false).ids
  fun calcTodoEntries(content: FileContent, indexer: IdAndToDoScannerBasedOnFilterLexer): Map<TodoIndexEntry, Int> = scan(content, indexer, true).todos

  private fun scan(content: FileContent, indexer: IdAndToDoScannerBasedOnFilterLexer, todo: Boolean) = OccurrenceConsumer(indexer, todo).also {
    val text = content.getUserData(IndexingDataKeys.FILE_TEXT_CONTENT_KEY) ?: content.contentAsText
    val lexer = indexer.createLexer(it)
    lexer.start(text, 0, text.length, 0)
    while (lexer.tokenType != null) lexer.advance()
  }
}
