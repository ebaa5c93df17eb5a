// Stand-in for the host IDE: the TODO index's entries and lexer-based indexers.
package com.intellij.psi.impl.cache.impl.todo

import com.intellij.psi.impl.cache.impl.IdAndToDoScannerBasedOnFilterLexer
import com.intellij.util.indexing.FileContent

data class TodoIndexEntry(val pattern: String)

abstract class LexerBasedTodoIndexer : IdAndToDoScannerBasedOnFilterLexer {
  abstract fun map(inputData: FileContent): Map<TodoIndexEntry, Int>
}
