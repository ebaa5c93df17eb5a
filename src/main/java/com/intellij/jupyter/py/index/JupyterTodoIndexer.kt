package com.intellij.jupyter.py.index

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.index.JupyterIndexRegistry
import com.intellij.lexer.Lexer
import com.intellij.notebook.editor.BackFileViewProvider
import com.intellij.psi.impl.cache.impl.BaseFilterLexerUtil
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer
import com.intellij.psi.impl.cache.impl.todo.LexerBasedTodoIndexer
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.IndexingDataKeys
import com.jetbrains.python.createPyIndexingLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

class JupyterTodoIndexer : LexerBasedTodoIndexer() {
  override fun createLexer(consumer: OccurrenceConsumer): Lexer {
    return createPyIndexingLexer(consumer)
  }

  override fun map(inputData: FileContent): Map<TodoIndexEntry, Int> {
    if (!JupyterIndexRegistry.isEnabled()) return emptyMap()
    // In single-file mode the file is lexed as is, without the front-file check below.
    if (JupyterFileRegistry.useSingleFile) {
      return BaseFilterLexerUtil.calcTodoEntries(inputData, this)
    } else {
      // Skip front files that are not backed notebook files
      if (!BackedNotebookVirtualFile.isBacked(inputData.file) && inputData.file.getUserData(BackFileViewProvider.FRONT_FILE_KEY) != null) {
        return emptyMap()
      }
      val text = JupyterFileUtils.getSourceForIndex(inputData) ?: return emptyMap()
      inputData.putUserData(IndexingDataKeys.FILE_TEXT_CONTENT_KEY, text)
      return BaseFilterLexerUtil.calcTodoEntries(inputData, this)
    }
  }
}
