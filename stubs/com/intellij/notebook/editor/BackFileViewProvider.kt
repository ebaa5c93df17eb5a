// Stand-in for the notebook core: the key that marks a notebook's front file.
package com.intellij.notebook.editor

import com.intellij.openapi.util.Key

class BackFileViewProvider {
  companion object {
    val FRONT_FILE_KEY: Key<Any> = Key.create("FRONT_FILE_KEY")
  }
}
