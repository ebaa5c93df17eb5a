// Stand-in for the host IDE: the input of file indexers.
package com.intellij.util.indexing

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

interface FileContent : UserDataHolder {
  val file: VirtualFile
  val content: ByteArray
  val contentAsText: CharSequence
}

class FileContentImpl(override val file: VirtualFile) : UserDataHolderBase(), FileContent {
  override val content: ByteArray by lazy { file.contentsToByteArray() }
  /**
   * Decoded with the platform's default charset, not with the file's own charset as the IDE does.
   */
  override val contentAsText: CharSequence by lazy { String(content) }
}

object IndexingDataKeys {
  val FILE_TEXT_CONTENT_KEY = Key.create<CharSequence>("FILE_TEXT_CONTENT_KEY")
}
