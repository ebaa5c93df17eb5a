// Stand-in for the notebook core: the notebook editor (its text holds the cells, each after a "#%%" marker line).
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

class JupyterFileEditor private constructor(project: Project, notebook: BackedNotebookVirtualFile) : UserDataHolderBase(), TextEditor {
  override val file: VirtualFile = notebook.file
  override val editor: EditorEx = EditorFactory.getInstance().createEditor(notebook.document, project, file)
  override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)

  companion object {
    fun create(project: Project, notebook: BackedNotebookVirtualFile) = JupyterFileEditor(project, notebook)
  }
}
