// Stand-in for the host IDE: threading annotations.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
