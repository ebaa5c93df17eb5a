// Stand-in for the host IDE: the disposable contract.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
