// Stand-in for the host IDE: action helpers.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.ShortcutSet

object ActionUtil {
  fun getShortcutSet(actionId: String): ShortcutSet = CustomShortcutSet(emptyList())

  /** Runs the action as a click would: update first, then perform only when it stays enabled. */
  fun performAction(action: AnAction, event: AnActionEvent) {
    action.update(event)
    if (event.presentation.isEnabled) action.actionPerformed(event)
  }
}
