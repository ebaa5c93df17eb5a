// Stand-in for the host IDE: notifications (printed, and kept for tests).
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(groupId: String, val content: String, val type: NotificationType) {
  /**
   * Here the notice is printed and added to NotificationsLog; it is not shown in the IDE as the
   * platform's notify does, and groupId is dropped.
   */
  fun notify(project: Project?) {
    val line = "[notification $type] $content"
    NotificationsLog.shown += line
    println(line)
  }
}

object NotificationsLog {
  val shown: MutableList<String> = CopyOnWriteArrayList()
}

class NotificationGroup(val id: String) {
  fun createNotification(content: String, type: NotificationType) = Notification(id, content, type)
}

class NotificationGroupManager {
  fun getNotificationGroup(groupId: String) = NotificationGroup(groupId)

  companion object {
    private val instance = NotificationGroupManager()
    fun getInstance() = instance
  }
}
