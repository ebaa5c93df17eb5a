// Stand-in for the host IDE: the client of the current call (always the local one).
package com.intellij.codeWithMe

class ClientId {
  companion object {
    val currentOrNull: ClientId? get() = null
  }
}
