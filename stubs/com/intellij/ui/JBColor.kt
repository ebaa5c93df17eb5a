// Stand-in for the host IDE: plain Swing colours, borders, splitter and text attributes.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.border.Border
import javax.swing.border.MatteBorder

class JBColor(rgb: Int) : Color(rgb) {
  companion object {
    /**
     * A fixed colour that ignores the theme, whereas the IDE's border colour changes under a dark
     * theme.
     */
    fun border(): Color = JBColor(0xD1D1D1)
  }
}

// sides: LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8
class SideBorder(color: Color, sides: Int) : MatteBorder(sides shr 1 and 1, sides and 1, sides shr 3 and 1, sides shr 2 and 1, color) {
  companion object { const val LEFT = 1 }
}

object IdeBorderFactory {
  fun createBorder(color: Color, sides: Int): Border = SideBorder(color, sides)
}

class JBSplitter(vertical: Boolean, proportion: Float) : JPanel(BorderLayout()) {
  /**
   * The proportion only sets how extra space is split, not where the divider first sits as in the
   * IDE's JBSplitter.
   */
  private val split = JSplitPane(if (vertical) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT).apply { resizeWeight = proportion.toDouble() }
  init { add(split) }
  fun setFirstComponent(c: JComponent?) { split.leftComponent = c }
  fun setSecondComponent(c: JComponent?) { split.rightComponent = c }
  fun setShowDividerControls(value: Boolean) { split.isOneTouchExpandable = value }
  fun setHonorComponentsMinimumSize(value: Boolean) {}
}

class SimpleTextAttributes(fgColor: Color?) {
  companion object {
    val REGULAR_ATTRIBUTES = SimpleTextAttributes(null)
    val GRAY_ATTRIBUTES = SimpleTextAttributes(Color.GRAY)
  }
}
