// Stand-in for the notebook core: the Jupyter notebook language.
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.lang.Language

class JupyterLanguage private constructor() : Language("Jupyter") {
  companion object {
    @JvmField val INSTANCE = JupyterLanguage()
  }
}
