/*
 * Supplies the dialog's error text from JupyterUrlUtils, where null means the URL is accepted.
 */
package com.intellij.jupyter.py.actions.remote

import com.intellij.openapi.ui.InputValidatorEx

class UrlValidator: InputValidatorEx {
  override fun getErrorText(inputString: String): String? {
    return JupyterUrlUtils.validateUrl(inputString)?.message
  }
}
