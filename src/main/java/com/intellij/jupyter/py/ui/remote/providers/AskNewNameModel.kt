/*
 * Mutable holder for the name typed into AskNewNameDialog, written back by its text binding.
 */
package com.intellij.jupyter.py.ui.remote.providers

internal data class AskNewNameModel(var newName: String)
