// Stand-in for the notebook core: shows introspection text.
package com.intellij.jupyter.core.jupyter.variables.introspect

import com.intellij.openapi.project.Project

class JupyterIntrospectionManager {
  fun updateIntrospectionInfo(project: Project, text: String) = println("[introspection ${project.name}] $text")
}
