// Stand-in for the host IDE: usage statistics fields and events.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.FeatureUsageLogger

abstract class EventField<T>(val name: String) {
  infix fun with(value: T) = EventPair(this, value)
}

class EventPair<T>(val field: EventField<T>, val data: T)

class StringEventField(name: String) : EventField<String?>(name)

object EventFields {
  val Language = object : EventField<com.intellij.lang.Language?>("lang") {}
}

class VarargEventId(val group: EventLogGroup, val eventId: String, fields: List<EventField<*>>) {
  /**
   * Records text such as "group.event {lang=null}" in FeatureUsageLogger rather than in the
   * platform's statistics log.
   */
  fun log(pairs: List<EventPair<*>>) =
    FeatureUsageLogger.log("${group.id}.$eventId " + pairs.joinToString(", ", "{", "}") { "${it.field.name}=${it.data}" })
}
