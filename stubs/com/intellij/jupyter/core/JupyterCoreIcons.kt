// Stand-in for the notebook core: its icons (empty).
package com.intellij.jupyter.core

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object JupyterCoreIcons {
  /**
   * Paints nothing; the real icons draw images.
   */
  private class Empty : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }

  val ToolWindowJupyter: Icon = Empty()
  val StatusBarJupyter: Icon = Empty()
}
