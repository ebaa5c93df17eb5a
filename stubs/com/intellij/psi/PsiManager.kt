// Stand-in for the host IDE: PSI as thin wrappers over files and directories.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement

interface PsiFileSystemItem : PsiElement {
  val virtualFile: VirtualFile
  val name: String get() = virtualFile.name
}

interface PsiDirectory : PsiFileSystemItem

interface PsiFile : PsiFileSystemItem

data class PsiDirectoryImpl(override val virtualFile: VirtualFile) : PsiDirectory

data class PsiFileImpl(override val virtualFile: VirtualFile) : PsiFile

fun interface FileViewProvider {
  fun getPsi(language: Language): PsiFile?
}

class PsiManager(project: Project) {
  /**
   * Each call makes a new wrapper, and wrappers of one file are equal only as data classes; the
   * IDE hands back its cached PsiFile instance.
   */
  fun findFile(file: VirtualFile): PsiFile? = if (file.isDirectory) null else PsiFileImpl(file)
  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectoryImpl(file) else null
  fun findViewProvider(file: VirtualFile): FileViewProvider? = findFile(file)?.let { psi -> FileViewProvider { psi } }

  companion object {
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}

class PsiDocumentManager(private val project: Project) {
  /**
   * Does nothing here; the IDE brings the PSI up to date with the document's text.
   */
  fun commitDocument(document: Document) {}
  fun getPsiFile(document: Document): PsiFile? = FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  companion object {
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}
