package com.intellij.jupyter.py.remote.modules

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project

/**
 * Autoload fake py module for newly created remote authorities.
 */
class JupyterRemoteEphemeralModuleManagerVfsListener(val project: Project) : JupyterVFileEvent.Listener {
  override fun invoke(event: JupyterVFileEvent) {
    val manager: JupyterRemoteEphemeralModuleManager = JupyterRemoteEphemeralModuleManager.getInstance(project)
    // Only AuthorityCreated events create modules. All other events are ignored.
    val file = (event as? JupyterVFileEvent.AuthorityCreated)?.file ?: return

    // ensureModuleInitialized asserts the write-intent lock and creates modules, so it runs on the
    // EDT inside a write action.
    launchEdt {
      // Write access requested
      writeAction {
        // This call loads the contents of the local temporary directory for a pseudo-module
        manager.ensureModuleInitialized(file)
      }
    }
  }
}
