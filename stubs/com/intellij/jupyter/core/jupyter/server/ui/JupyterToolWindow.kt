// Stand-in for the notebook core: the Jupyter tool window.
package com.intellij.jupyter.core.jupyter.server.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager

fun Project.getJupyterToolWindow(): ToolWindow? = ToolWindowManager.getInstance(this).getToolWindow("Jupyter")
