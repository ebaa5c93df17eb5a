// Stand-in for the host IDE: choosing a target directory (the first one offered).
package com.intellij.ide.util

import com.intellij.ide.IdeView
import com.intellij.psi.PsiDirectory

object DirectoryChooserUtil {
  fun getOrChooseDirectory(view: IdeView): PsiDirectory? = view.getDirectories().firstOrNull()
}
