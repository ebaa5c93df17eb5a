// Stand-in for the notebook core: the connection settings of remote and managed Jupyter servers.
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import java.net.URI

/** A remote server the user added: its URL (without the token) and its token. */
data class ConfiguredServerJupyterModuleConnectionSettings(val url: String, val token: String?) {
  /** "host:port" of the URL. */
  val authority: String get() = URI(url).let { "${it.host}:${if (it.port != -1) it.port else if (it.scheme == "https") 443 else 80}" }

  fun toConnectionParameters() =
    JupyterConnectionParameters(url, true, JupyterConnectionParameters.Ownership.Remote, JupyterNotebookAuthHandler(token), null)
}

interface ManagedServerJupyterModuleConnectionSettings

sealed interface ClassicManagedServerJupyterModuleConnectionSettings : ManagedServerJupyterModuleConnectionSettings

object LegacyManagedServerJupyterModuleConnectionSettings : ClassicManagedServerJupyterModuleConnectionSettings

/** [sdkName] "" means no explicit interpreter. */
data class ExtendedManagedServerJupyterModuleConnectionSettings(val sdkName: String) : ClassicManagedServerJupyterModuleConnectionSettings
