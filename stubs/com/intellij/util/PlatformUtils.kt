// Stand-in for the host IDE: small platform utilities.
package com.intellij.util

open class IncorrectOperationException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)

object PlatformUtils {
  fun isDataSpell() = false
}
