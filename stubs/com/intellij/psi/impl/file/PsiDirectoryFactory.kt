// Stand-in for the host IDE: making PSI directories.
package com.intellij.psi.impl.file

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDirectoryImpl

class PsiDirectoryFactory {
  fun createDirectory(file: VirtualFile): PsiDirectory = PsiDirectoryImpl(file)

  companion object {
    private val instance = PsiDirectoryFactory()
    // One instance serves every project here, unlike the IDE, which keeps a separate service per
    // project.
    fun getInstance(project: Project) = instance
  }
}
