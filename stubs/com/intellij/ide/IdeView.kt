// Stand-in for the host IDE: the IDE view, the clipboard manager and the copy/cut/paste/delete providers.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement

interface IdeView {
  fun getDirectories(): Array<PsiDirectory>
  fun getOrChooseDirectory(): PsiDirectory?
  fun selectElement(element: PsiElement) {}
}

/**
 * This stub adds nothing to CopyPasteManager, whereas the IDE's CopyPasteManagerEx also keeps the
 * clipboard history.
 */
class CopyPasteManagerEx : CopyPasteManager() {
  companion object {
    fun getInstanceEx() = CopyPasteManager.getInstance() as CopyPasteManagerEx
  }
}

interface DeleteProvider {
  fun deleteElement(dataContext: DataContext)
  fun canDeleteElement(dataContext: DataContext): Boolean
}

interface CopyProvider {
  fun performCopy(dataContext: DataContext)
  fun isCopyEnabled(dataContext: DataContext): Boolean
  fun isCopyVisible(dataContext: DataContext): Boolean
}

interface CutProvider {
  fun performCut(dataContext: DataContext)
  fun isCutEnabled(dataContext: DataContext): Boolean
  fun isCutVisible(dataContext: DataContext): Boolean
}

interface PasteProvider {
  fun performPaste(dataContext: DataContext)
  fun isPastePossible(dataContext: DataContext): Boolean
  fun isPasteEnabled(dataContext: DataContext): Boolean
}
