// Stand-in for the notebook core: whether notebooks are indexed.
package com.intellij.jupyter.core.jupyter.index

object JupyterIndexRegistry {
  fun isEnabled() = System.getProperty("jupyter.index.enabled", "true").toBoolean()
}
