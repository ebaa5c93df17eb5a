/*
 * Finds the file contents API registered for the path's authority, and returns null when none
 * matches.
 */
package com.intellij.jupyter.py.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.JupyterFileContentsApi
import com.intellij.notebooks.core.jupyter.JupyterRemotePath

fun JupyterRemotePath.getFileContentsApi(): JupyterFileContentsApi? = JupyterFileContentsApi.forAuthority(authority)
