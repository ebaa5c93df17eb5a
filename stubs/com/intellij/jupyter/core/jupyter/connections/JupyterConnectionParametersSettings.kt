// Stand-in for the notebook core: Jupyter server connections (remote servers per project, managed server processes).
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.target.FullPathOnTarget
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.jupyter.core.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Key
import com.intellij.util.messages.Topic
import java.nio.file.Path

class JupyterConnectionParameters(
  val url: String,
  trusted: Boolean,
  ownership: Ownership,
  val authHandler: JupyterNotebookAuthHandler,
  serverPath: ServerPath?,
  val pythonSdk: Sdk? = null,
) {
  sealed interface Ownership {
    object Remote : Ownership
    class StartedManaged(environment: TargetEnvironment, presentableName: String) : Ownership
  }

  sealed interface ServerPath {
    class Local(path: Path) : ServerPath
    class Targeted(configuration: TargetEnvironmentConfiguration, path: FullPathOnTarget) : ServerPath
  }
}

data class JupyterManagedServerConfiguration(val module: Module)

fun interface JupyterRemoteServersSettingsListener {
  fun changed(oldSettings: Map<String, ConfiguredServerJupyterModuleConnectionSettings>,
              newSettings: Map<String, ConfiguredServerJupyterModuleConnectionSettings>)
}

/** The remote servers configured in a project, by authority. */
class JupyterConnectionParametersSettings {
  private val servers = LinkedHashMap<String, ConfiguredServerJupyterModuleConnectionSettings>()

  val connectionSettingsForRemoteAuthorities: Map<String, ConfiguredServerJupyterModuleConnectionSettings>
    get() = synchronized(servers) { LinkedHashMap(servers) }
  val knownAuthorities: Collection<String> get() = connectionSettingsForRemoteAuthorities.keys

  fun getConnectionSettingsForAuthority(authority: String) = synchronized(servers) { servers[authority] }
  fun addRemoteServer(settings: ConfiguredServerJupyterModuleConnectionSettings) = update { it[settings.authority] = settings }
  fun removeRemoteServer(settings: ConfiguredServerJupyterModuleConnectionSettings) = update { it.remove(settings.authority) }
  /**
   * Does nothing in this stub, so no module's connection is stored. The notebook core records the
   * settings as that module's server.
   */
  fun setConnectionParametersForModule(module: Module, settings: ConfiguredServerJupyterModuleConnectionSettings) {}

  private fun update(change: (MutableMap<String, ConfiguredServerJupyterModuleConnectionSettings>) -> Unit) {
    val (old, new) = synchronized(servers) { LinkedHashMap(servers).also { change(servers) } to LinkedHashMap(servers) }
    ApplicationManager.getApplication().messageBus.syncPublisher(REMOTE_SERVERS_TOPIC).changed(old, new)
  }

  companion object {
    val REMOTE_SERVERS_TOPIC = Topic.create("Jupyter remote servers", JupyterRemoteServersSettingsListener::class.java)
    fun getInstance(project: Project): JupyterConnectionParametersSettings = project.service()
  }
}

fun getAnyConnectionSettingsForAuthority(authority: String): ConfiguredServerJupyterModuleConnectionSettings? =
  ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { JupyterConnectionParametersSettings.getInstance(it).getConnectionSettingsForAuthority(authority) }

/** Runs a Jupyter server and reads its URL, token and served folder from the lines it prints at start. */
class JupyterNotebookProcessHandler(
  environment: TargetEnvironment,
  commandLine: TargetedCommandLine,
  startupProgressIndicator: ProgressIndicator,
  private val onProcessOutput: (JupyterNotebookProcessHandler) -> Unit,
  private val onProcessClose: (JupyterNotebookProcessHandler, Int) -> Unit,
  private val onProcessFail: (Exception, String?) -> Unit,
) : OSProcessHandler(environment.createProcess(commandLine, startupProgressIndicator), commandLine.collectCommandsSynchronously().joinToString(" ")) {
  @Volatile var location: String? = null
    private set
  @Volatile var token: String? = commandLine.parameters.firstNotNullOfOrNull { TOKEN_ARG.matchEntire(it)?.groupValues?.get(1) }
    private set
  @Volatile var serverPath: String? = null
    private set
  private var running = false

  init {
    addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        event.text?.lines()?.forEach(::parse)
      }

      override fun processTerminated(event: ProcessEvent) {
        if (location == null) onProcessFail(IllegalStateException("The Jupyter server exited with code ${event.exitCode} before it reported its URL"), null)
        onProcessClose(this@JupyterNotebookProcessHandler, event.exitCode)
      }
    })
  }

  @Synchronized
  private fun parse(line: String) {
    if (location != null) return
    SERVING.find(line)?.let { serverPath = it.groupValues[1].trim() }
    running = running || "is running at" in line
    val url = URL.find(line)?.takeIf { running } ?: return
    // A token given on the command line is printed masked ("token=..."), so that one is kept.
    token = (TOKEN.find(line)?.groupValues?.get(1) ?: token ?: if ("token=" in line) return else null)?.ifEmpty { null }
    location = url.value
    onProcessOutput(this)
  }

  private companion object {
    val SERVING = Regex("Serving notebooks from local directory: (.+)")
    val URL = Regex("https?://[\\w.\\-\\[\\]]+:\\d+")
    val TOKEN = Regex("[?&]token=(\\w+)")
    val TOKEN_ARG = Regex("--\\w+\\.token=(.*)")
  }
}
