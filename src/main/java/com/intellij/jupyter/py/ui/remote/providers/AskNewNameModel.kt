package com.intellij.jupyter.py.ui.remote.providers

/**
 * Mutable holder the dialog's name field binds to through bindText.
 */
private data class AskNewNameModel(var newName: String)
