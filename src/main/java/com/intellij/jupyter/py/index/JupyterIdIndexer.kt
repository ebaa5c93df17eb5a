/*
 * Builds identifier index entries for Jupyter notebook files by lexing them with the Python
 * indexing lexer. In single-file mode the file content is lexed as it is. Otherwise the notebook's
 * extracted index source is first stored as the file text, and then lexed. A notebook with no
 * extractable source yields no entries.
 */
package com.intellij.jupyter.py.index

import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.index.JupyterIndexRegistry
import com.intellij.lexer.Lexer
import com.intellij.psi.impl.cache.impl.BaseFilterLexerUtil
import com.intellij.psi.impl.cache.impl.IdAndToDoScannerBasedOnFilterLexer
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.impl.cache.impl.id.LexingIdIndexer
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.IndexingDataKeys
import com.jetbrains.python.createPyIndexingLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

@Suppress("UnstableApiUsage")
internal class JupyterIdIndexer : LexingIdIndexer, IdAndToDoScannerBasedOnFilterLexer {
  override fun map(inputData: FileContent): Map<IdIndexEntry, Int> {
    // With Jupyter indexing disabled, every notebook maps to an empty result, so no identifiers
    // are recorded for it.
    if (!JupyterIndexRegistry.isEnabled()) return emptyMap()
    if (JupyterFileRegistry.useSingleFile)
      return BaseFilterLexerUtil.calcIdEntries(inputData, this)
    val text = JupyterFileUtils.getSourceForIndex(inputData) ?: return emptyMap()
    // The extracted source is stored before calcIdEntries runs so that the lexing call sees it in
    // place of the raw notebook content, which makes the order of these two lines matter.
    inputData.putUserData(IndexingDataKeys.FILE_TEXT_CONTENT_KEY, text)
    return BaseFilterLexerUtil.calcIdEntries(inputData, this)
  }

  override fun createLexer(consumer: OccurrenceConsumer): Lexer {
    return createPyIndexingLexer(consumer)
  }
}
