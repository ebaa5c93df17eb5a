// Stand-in for the host IDE: debugger values and their named lists.
package com.intellij.xdebugger.frame

open class XValue(val presentation: String)

class XValueChildrenList {
  private val items = ArrayList<Pair<String, XValue>>()
  fun add(name: String, value: XValue) { items += name to value }
  fun size() = items.size
  fun getName(i: Int) = items[i].first
  fun getValue(i: Int) = items[i].second
}
