/*
 * Sets the local root of the remote Jupyter file system and then calls every registered listener
 * in registration order. Because the list is copy-on-write, listeners can be added while others
 * run.
 */
package com.intellij.jupyter.py.remote

import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

object JupyterRemoteLocalRootManager {
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  fun onLocalRootChange(listener: () -> Unit) {
    listeners += listener
  }

  fun setLocalRoot(path: Path) {
    JupyterRemoteFileSystem.getInstance().localRoot = path
    listeners.forEach { it() }
  }
}
