// Stand-in for the host IDE: file documents and file editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.IdentityHashMap

class FileDocumentManager private constructor() {
  private val documents = HashMap<VirtualFile, Document>()
  private val files = IdentityHashMap<Document, VirtualFile>()

  @Synchronized
  fun getDocument(file: VirtualFile): Document? =
    if (file.isDirectory) null else documents.getOrPut(file) { DocumentImpl(read(file)).also { files[it] = file } }
  @Synchronized
  fun getFile(document: Document): VirtualFile? = files[document]
  fun reloadFromDisk(document: Document) { getFile(document)?.let { document.setText(read(it)) } }
  /**
   * Bytes are decoded with the JVM default charset and only CRLF becomes LF, unlike IntelliJ,
   * which uses the file's own charset and also converts lone CR line breaks.
   */
  private fun read(file: VirtualFile) = String(file.contentsToByteArray()).replace("\r\n", "\n")

  companion object {
    private val instance = FileDocumentManager()
    fun getInstance() = instance
  }
}

interface FileEditor : UserDataHolder, Disposable {
  val file: VirtualFile
}

interface TextEditor : FileEditor {
  val editor: Editor
}

class TextEditorImpl(project: Project, override val file: VirtualFile) : UserDataHolderBase(), TextEditor {
  override val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file)!!, project, file)
  override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)
}

class FileEditorManagerEvent(val newEditor: FileEditor?)

interface FileEditorManagerListener {
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    val FILE_EDITOR_MANAGER = Topic.create("file editor manager", FileEditorManagerListener::class.java)
  }
}

open class FileEditorManager(private val project: Project) {
  private val editors = LinkedHashMap<VirtualFile, FileEditor>()
  @Volatile var selectedEditor: FileEditor? = null
    private set

  /** Opens (or selects) a text editor over the file's document and announces the selection. */
  fun openFile(file: VirtualFile, focusEditor: Boolean): FileEditor {
    val editor = synchronized(editors) { editors.getOrPut(file) { TextEditorImpl(project, file) } }
    // The whole document is printed to standard output, which IntelliJ's openFile does not do;
    // focusEditor is ignored.
    println("[editor] opened ${file.url}:\n${(editor as TextEditor).editor.document.text}")
    selectedEditor = editor
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(FileEditorManagerEvent(editor))
    return editor
  }

  companion object {
    fun getInstance(project: Project): FileEditorManager = FileEditorManagerEx.getInstanceEx(project)
  }
}
