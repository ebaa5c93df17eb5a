// Stand-in for the notebook core: a Jupyter server's run and its states.
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import kotlinx.coroutines.Deferred

sealed interface JupyterServerState
object JupyterServerStopped : JupyterServerState
object JupyterServerStarting : JupyterServerState
class JupyterServerStarted(val connectionParameters: JupyterConnectionParameters) : JupyterServerState
object JupyterServerFinished : JupyterServerState

fun interface JupyterServerStateListener {
  fun stateChanged(newState: JupyterServerState)
}

interface JupyterServerExecution {
  val state: JupyterServerState
  fun addStateListener(listener: JupyterServerStateListener)
  fun stopServer(): Deferred<*>
}
