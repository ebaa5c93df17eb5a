// Stand-in for the host IDE: the extended file editor manager (one per project).
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

class FileEditorManagerEx(project: Project) : FileEditorManager(project) {
  companion object {
    fun getInstanceEx(project: Project): FileEditorManagerEx = project.getService(FileEditorManagerEx::class.java)
  }
}
