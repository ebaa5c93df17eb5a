// Stand-in for the notebook core: whether a notebook is indexed as a single file.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

object JupyterFileRegistry {
  val useSingleFile: Boolean get() = System.getProperty("jupyter.index.single.file", "false").toBoolean()
}
