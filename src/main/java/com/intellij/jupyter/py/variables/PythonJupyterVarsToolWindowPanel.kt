/*
 * Specializes the shared Jupyter variables tool-window panel for one notebook file, adding a
 * single entry point that calls the inherited showInitMessage.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.openapi.project.Project

class PythonJupyterVarsToolWindowPanel(project: Project, notebookFile: BackedNotebookVirtualFile) :
  JupyterVarsToolWindowPanel(project, notebookFile) {
  fun initVariablesView() = showInitMessage()
}
