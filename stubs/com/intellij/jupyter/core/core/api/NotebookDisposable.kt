// Stand-in for the notebook core: coroutine scopes that live as long as the application or a project.
package com.intellij.jupyter.core.core.api

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

object NotebookDisposable {
  val forApp: CoroutineScope get() = ApplicationManager.getApplication().coroutineScope
  fun forProject(project: Project): CoroutineScope = project.coroutineScope
}
