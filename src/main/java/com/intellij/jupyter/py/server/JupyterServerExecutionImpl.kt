/*
 * Starts a Jupyter server process for a module, tracks its lifecycle state and exposes the
 * resulting connection parameters as a deferred. startServer resolves a Python SDK, builds an
 * environment request and start command line, then wraps them in a process handler whose callbacks
 * turn parsed output into connection parameters, a process close into the finished state, and a
 * failure into an exceptional completion. Every assignment to state notifies the registered
 * listeners, while the deferred completes at most once, so the first of success, failure, close or
 * stop decides what awaiting callers see. stopServer cancels the deferred and destroys the process
 * on the IO dispatcher.
 */
package com.intellij.jupyter.py.server

import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.target.FullPathOnTarget
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.JupyterNotebookProcessHandler
import com.intellij.jupyter.core.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.settings.ClassicManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.LegacyManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.jupyterServerPresentableName
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStateListener
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStopped
import com.intellij.jupyter.py.connections.management.createJupyterStartCommandLine
import com.intellij.jupyter.py.stat.JupyterPyFeaturesCollector
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.sdk.getPythonSdk
import com.jetbrains.python.sdk.PythonSdkUtil
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class JupyterServerExecutionImpl : JupyterServerExecution {
  /**
   * Assigned only after the handler is built; it stays null if startServer failed or was never
   * called, and then stopServer has no process to destroy.
   */
  private var managedConnectionHandler: JupyterNotebookProcessHandler? = null

  /**
   * Completed by whichever comes first: parsed output with a URL (success), a missing URL or
   * process failure (exception), process close or startup error (JupyterManagedServerExited), or
   * cancel in stopServer; later completions are ignored.
   */
  private val _connectionFuture = CompletableDeferred<JupyterConnectionParameters>()
  val connectionDeferred: Deferred<JupyterConnectionParameters>
    get() = _connectionFuture

  /**
   * Volatile so reads on other threads see the latest value; each assignment, even of the same
   * value, calls every listener on the assigning thread.
   */
  @Volatile
  override var state: JupyterServerState = JupyterServerStopped
    internal set(value) {
      field = value
      notifyStateListeners(value)
    }

  /**
   * Not synchronized, and a newly added listener is not told the current state, only later
   * changes.
   */
  private var stateListeners: MutableList<JupyterServerStateListener> = mutableListOf()

  /**
   * State and listeners are updated before the deferred completes, so code resumed by the deferred
   * already sees JupyterServerStarted.
   */
  private fun setJupyterServerStartedState(connectionParameters: JupyterConnectionParameters) {
    state = JupyterServerStarted(connectionParameters)
    _connectionFuture.complete(connectionParameters)
  }

  /**
   * Leaves state as it is, so state can still read JupyterServerStarting while awaiting
   * connectionDeferred throws.
   */
  private fun setRetrieveConnectionParametersException(e: Exception) {
    _connectionFuture.completeExceptionally(e)
  }

  /**
   * Without e (a normal process close) the exception carries only the handler; if the deferred
   * already succeeded, state still becomes JupyterServerFinished but the connection parameters
   * remain available.
   */
  private fun setJupyterServerFinishedState(e: Exception? = null, handler: JupyterNotebookProcessHandler? = null) {
    state = JupyterServerFinished
    _connectionFuture.completeExceptionally(if (e != null) JupyterManagedServerExited(handler, e) else JupyterManagedServerExited(handler))
  }

  override fun addStateListener(listener: JupyterServerStateListener) {
    stateListeners.add(listener)
  }

  private fun notifyStateListeners(newState: JupyterServerState) {
    stateListeners.forEach { it.stateChanged(newState) }
  }

  /**
   * Setup runs on the calling thread and any exception from SDK lookup, command line creation or
   * handler construction is turned into the finished state instead of being thrown; the process
   * itself starts later on the application's event queue.
   */
  fun startServer(
    managedServerConfiguration: JupyterManagedServerConfiguration,
    settings: ClassicManagedServerJupyterModuleConnectionSettings?,
    startupProgressIndicator: ProgressIndicator,
    onBeforeStartNotify: (handler: JupyterNotebookProcessHandler) -> Unit,
    onServerInit: (JupyterConnectionParameters) -> Unit,
    onServerTerminated: () -> Unit
  ) {
    val pythonSdk: Sdk?
    val handler: JupyterNotebookProcessHandler

    try {
      val project = managedServerConfiguration.module.project
      // An explicitly chosen SDK wins; otherwise fall back to the module's, then the project's SDK
      pythonSdk = when (settings) {
        // No settings or legacy settings never name an SDK; extended settings with an empty
        // sdkName also fall back, but a non-empty name with no matching SDK throws and ends
        // startup in the finished state.
        null, is LegacyManagedServerJupyterModuleConnectionSettings -> null
        is ExtendedManagedServerJupyterModuleConnectionSettings ->
          settings.sdkName.takeIf { it.isNotEmpty() }?.let {
            PythonSdkUtil.findSdkByKey(it) ?: error("Invalid Python SDK ${settings.sdkName}")
          }
      } ?: managedServerConfiguration.module.getPythonSdk() ?: project.getPythonSdk()
      // Without any SDK the server is started through a local environment request.
      val jupyterEnvironmentRequest = pythonSdk?.let {
        PythonInterpreterTargetEnvironmentFactory.findPythonTargetInterpreter(it, project).targetEnvironmentRequest
      } ?: LocalTargetEnvironmentRequest()

      val (jupyterEnvironment, targetedCommandLine) = jupyterEnvironmentRequest.createJupyterStartCommandLine(
        startupProgressIndicator,
        managedServerConfiguration,
        settings,
        pythonSdk,
        project
      )

      // Set only after the command line is built, so an earlier failure moves straight from
      // JupyterServerStopped to JupyterServerFinished.
      state = JupyterServerStarting

      handler = JupyterNotebookProcessHandler(jupyterEnvironment,
                                              targetedCommandLine,
                                              startupProgressIndicator,
                                              onProcessOutput = { processHandler ->
                                                val url = processHandler.location
                                                if (url == null) {
                                                  // The state is not changed here, so a server that
                                                  // printed no URL stays in JupyterServerStarting
                                                  // until it closes.
                                                  setRetrieveConnectionParametersException(IllegalStateException("Managed Jupyter Server url must not be null"))
                                                  return@JupyterNotebookProcessHandler
                                                }

                                                val serverPath = processHandler.serverPath
                                                val serverPathImpl = serverPath?.let {
                                                  // With a target configuration the path is kept as a
                                                  // path on that target; without one it is a local
                                                  // path, and a null serverPath gives null.
                                                  jupyterEnvironment.request.configuration?.let {
                                                    JupyterConnectionParameters.ServerPath.Targeted(it,
                                                                                                    FullPathOnTarget(serverPath))
                                                  } ?: JupyterConnectionParameters.ServerPath.Local(Path.of(serverPath))
                                                }

                                                val connectionParameters = JupyterConnectionParameters(
                                                  url,
                                                  true,
                                                  JupyterConnectionParameters.Ownership.StartedManaged(
                                                    jupyterEnvironment,
                                                    jupyterEnvironment.jupyterServerPresentableName(url)
                                                  ),
                                                  JupyterNotebookAuthHandler(processHandler.token),
                                                  serverPathImpl,
                                                  pythonSdk = pythonSdk,
                                                )
                                                onServerInit(connectionParameters)
                                                setJupyterServerStartedState(connectionParameters)
                                                JupyterPyFeaturesCollector.sdkIsUsedForJupyter(pythonSdk)
                                              },
                                              onProcessClose = { processHandler, _ ->
                                                setJupyterServerFinishedState(handler = processHandler)
                                                onServerTerminated()
                                              },
                                              onProcessFail = { exception, _ -> setRetrieveConnectionParametersException(exception) },
      )
    }
    catch (e: Exception) {
      // No handler exists yet, so the exception carries only the cause.
      setJupyterServerFinishedState(e)
      return
    }
    this.managedConnectionHandler = handler
    ProcessTerminatedListener.attach(handler, managedServerConfiguration.module.project)
    // startNotify runs after onBeforeStartNotify, so whatever the callback attaches to the handler
    // is in place before its output is processed.
    ApplicationManager.getApplication().invokeLater {
      onBeforeStartNotify(handler)
      handler.startNotify()
    }
  }

  override fun stopServer(): Deferred<*> {
    // Cancelling has no effect if the deferred already completed, for example after a successful
    // start.
    _connectionFuture.cancel()
    return managedConnectionHandler?.let {
      // The process is destroyed on the IO dispatcher in an application-wide scope; without a
      // handler an already completed deferred is returned.
      NotebookDisposable.forApp.async(Dispatchers.IO) {
        it.destroyProcess()
      }
    } ?: CompletableDeferred(Unit)
  }
}
