// Stand-in for the host IDE: visiting tree paths of a model.
package com.intellij.ui.tree

import javax.swing.tree.TreePath
import org.jetbrains.concurrency.Promise

interface TreeVisitor {
  enum class Action { INTERRUPT, CONTINUE, SKIP_CHILDREN }

  fun visit(path: TreePath): Action

  interface Acceptor {
    fun accept(visitor: TreeVisitor): Promise<TreePath?>
  }

  // Found when the node's converted value equals the target; descends while contains() holds.
  abstract class ByComponent<C, T>(private val component: C, private val converter: (Any) -> T) : TreeVisitor {
    abstract fun contains(pathComponent: T, thisComponent: C): Boolean

    override fun visit(path: TreePath): Action {
      val value = converter(path.lastPathComponent)
      return when {
        value == component as Any? -> Action.INTERRUPT
        contains(value, component) -> Action.CONTINUE
        else -> Action.SKIP_CHILDREN
      }
    }
  }
}
