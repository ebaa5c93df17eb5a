// Stand-in for the notebook core: Project view markers and error texts.
package com.intellij.jupyter.core.jupyter.ui

/** Remote server nodes go under a node that implements this. */
interface JupyterServersNodeMarker

/** A project node that implements this gets no remote server nodes. */
interface NoJupyterServersNodeMarker

fun Throwable.toPresentableText(): String {
  val text = message ?: javaClass.simpleName
  return cause?.message?.takeIf { it !in text }?.let { "$text: $it" } ?: text
}
