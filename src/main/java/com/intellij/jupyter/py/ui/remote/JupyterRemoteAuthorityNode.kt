/*
 * Tree node for a remote Jupyter server authority that probes the server once and lists its
 * children only when it answers. The node starts in the unknown state, and the first getChildren
 * call launches a background ping on the project's notebook scope while returning a single loading
 * node. When the ping ends, the state becomes reachable or unreachable and the children loader is
 * told to invalidate this path. After that, update, getChildren and isAlwaysLeaf all read the same
 * state to pick the icon, the text, the children and whether the node can expand.
 */
package com.intellij.jupyter.py.ui.remote

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.ide.util.treeView.PresentableNodeDescriptor
import com.intellij.jupyter.core.JupyterCoreIcons
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterRestClient
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JupyterRemoteAuthorityNode(project: Project, remotePath: JupyterRemotePath, settings: ViewSettings?) :
  JupyterRemoteCompositeNode(project, remotePath, settings) {

  override val isAuthorityNode: Boolean = true

  private enum class RemoteJupyterReachabilityStates {
    REACHABLE, UNREACHABLE, UNKNOWN
  }

  /**
   * This is written from the IO coroutine and read by tree calls, and within this class it only
   * moves from UNKNOWN to one of the two final states.
   */
  private var reachabilityState = RemoteJupyterReachabilityStates.UNKNOWN

  fun isReachable() = reachabilityState == RemoteJupyterReachabilityStates.REACHABLE

  override fun update(presentation: PresentationData) = when (reachabilityState) {
    RemoteJupyterReachabilityStates.UNKNOWN -> setUiForServerWithUnknownReachability(presentation)
    RemoteJupyterReachabilityStates.REACHABLE -> setUiForReachableServer(presentation)
    RemoteJupyterReachabilityStates.UNREACHABLE -> setUiForUnreachableServer(presentation)
  }

  /**
   * Each call launches a new coroutine, and getChildren calls this whenever the state is still
   * UNKNOWN, so several requests made before a ping finishes each start their own check.
   */
  private fun checkReachability() {
    NotebookDisposable.forProject(project).launch(Dispatchers.IO) {
      // No connection settings for this authority, or a session or ping that throws, count as
      // unreachable, so the node does not stay loading.
      val reachable = try {
        val connectionsParams = JupyterConnectionParametersSettings.getInstance(project).getConnectionSettingsForAuthority(remotePath.authority)!!
        // use closes the HTTP session once the ping returns or throws.
        HttpSession.create(connectionsParams.toConnectionParameters()).use {
          JupyterRestClient(it).pingAsync()
        }
      }
      catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled scope stops the coroutine instead of
        // marking the server unreachable.
        throw e
      }
      catch (e: Exception) {
        false
      }
      reachabilityState = when (reachable) {
        true -> RemoteJupyterReachabilityStates.REACHABLE
        false -> RemoteJupyterReachabilityStates.UNREACHABLE
      }
      // The path is invalidated only after the state is set, so a refresh sees the new state
      // rather than producing another loading node.
      JupyterRemoteNodeAsyncChildrenLoader.getInstance(project).invalidatePath(remotePath)
    }
  }

  private fun setUiForServerWithUnknownReachability(data: PresentationData) {
    data.setPresentableText(value)
    data.setIcon(JupyterCoreIcons.ToolWindowJupyter)
  }

  private fun setUiForReachableServer(data: PresentationData) {
    data.setPresentableText(value)
    data.setIcon(JupyterCoreIcons.StatusBarJupyter)
  }

  /**
   * An unreachable server shows its name, a space and a gray message, built from fragments rather
   * than a single presentable text.
   */
  private fun setUiForUnreachableServer(data: PresentationData) {
    data.addText(value, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    data.addText(" ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
    data.addText(PresentableNodeDescriptor.ColoredFragment(JupyterRemoteBundle.message("Jupyter.remote.server.is.unreachable"),
                                                           SimpleTextAttributes.GRAY_ATTRIBUTES))
    data.setIcon(JupyterCoreIcons.ToolWindowJupyter)
  }

  private companion object {
    private val EMPTY_LIST: List<AbstractTreeNode<*>> = emptyList()
  }

  /**
   * REACHABLE defers to the composite node's own children, while UNREACHABLE returns a shared
   * empty list and, together with isAlwaysLeaf, shows no expander.
   */
  override fun getChildren(): List<AbstractTreeNode<*>> = when (reachabilityState) {
    RemoteJupyterReachabilityStates.UNKNOWN -> {
      // Start the reachability check and show a loading node until it finishes
      checkReachability()
      listOf(JupyterRemoteLoadingNode(project, remotePath, settings))
    }
    RemoteJupyterReachabilityStates.REACHABLE -> super.getChildren()
    RemoteJupyterReachabilityStates.UNREACHABLE -> EMPTY_LIST
  }

  override fun isAlwaysLeaf(): Boolean = reachabilityState == RemoteJupyterReachabilityStates.UNREACHABLE
}
