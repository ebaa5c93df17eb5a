/*
 * Formats user-facing messages from the messages.JupyterRemoteBundle resource bundle, which is
 * loaded lazily on first use.
 */
package com.intellij.jupyter.py

import java.text.MessageFormat
import java.util.ResourceBundle

object JupyterRemoteBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.JupyterRemoteBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
