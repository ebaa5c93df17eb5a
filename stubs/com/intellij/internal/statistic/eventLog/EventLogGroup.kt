// Stand-in for the host IDE: usage statistics groups and the event log (printed and kept in memory).
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import java.util.concurrent.CopyOnWriteArrayList

class EventLogGroup(val id: String, version: Int) {
  fun registerVarargEvent(eventId: String, description: String?, vararg fields: EventField<*>) = VarargEventId(this, eventId, fields.toList())
}

object FeatureUsageLogger {
  val events: MutableList<String> = CopyOnWriteArrayList()
  fun log(event: String) {
    events += event
    println("[usage] $event")
  }
}
