// Stand-in for the host IDE: the identifier index's entries and indexers.
package com.intellij.psi.impl.cache.impl.id

import com.intellij.util.indexing.FileContent

data class IdIndexEntry(val word: String)

interface LexingIdIndexer {
  fun map(inputData: FileContent): Map<IdIndexEntry, Int>
}
