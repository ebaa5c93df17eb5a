// Stand-in for the host IDE: file types, matched by file name extension.
package com.intellij.openapi.fileTypes

import javax.swing.Icon

interface FileType {
  val name: String
  val defaultExtension: String
  val icon: Icon? get() = null
}

class FileTypeRegistry private constructor() {
  private class Type(override val name: String, override val defaultExtension: String) : FileType

  private val types = listOf(Type("PLAIN_TEXT", "txt"), Type("Python", "py"), Type("Jupyter", "ipynb"))
  private val unknown = Type("UNKNOWN", "")

  /**
   * Only the txt, py and ipynb extensions are known here, so any other name gives the UNKNOWN
   * type, unlike IntelliJ's registry of installed file types.
   */
  fun getFileTypeByFileName(fileName: String): FileType =
    fileName.substringAfterLast('.', "").lowercase().let { ext -> types.firstOrNull { it.defaultExtension == ext } } ?: unknown

  companion object {
    private val instance = FileTypeRegistry()
    fun getInstance() = instance
  }
}
