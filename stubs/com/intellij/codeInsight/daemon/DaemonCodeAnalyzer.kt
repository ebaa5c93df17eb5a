// Stand-in for the host IDE: the background highlighting switch (no highlighting is done).
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class DaemonCodeAnalyzer {
  fun setHighlightingEnabled(file: PsiFile, value: Boolean) {}

  companion object {
    private val instance = DaemonCodeAnalyzer()
    fun getInstance(project: Project) = instance
  }
}
