/*
 * Project-level store that keeps one authority node per authority name, so that a node's
 * reachability state survives repeated tree builds until it is forgotten.
 */
package com.intellij.jupyter.py.ui.remote

import com.intellij.ide.projectView.ViewSettings
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
internal class JupyterRemoteAuthorityNodeCache(val project: Project) {
  private val cache = LinkedHashMap<String, JupyterRemoteAuthorityNode>()

  /**
   * The first call for a name fixes the node's settings, and later calls with other settings get
   * the cached node unchanged.
   */
  fun getOrCreateAuthorityNode(authorityName: String, settings: ViewSettings?) =
    cache.getOrPut(authorityName) {
      JupyterRemoteAuthorityNode(project, JupyterRemotePath.get(authorityName), settings)
    }

  fun forgetAuthorityNode(authorityName: String) {
    cache.remove(authorityName)
  }
}
