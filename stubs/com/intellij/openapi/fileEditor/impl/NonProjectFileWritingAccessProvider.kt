// Stand-in for the host IDE: write access to files outside the project (always allowed here).
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile

class NonProjectFileWritingAccessProvider {
  companion object {
    fun allowWriting(files: Collection<VirtualFile>) {}
  }
}
