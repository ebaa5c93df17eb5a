/*
 * Forwards every call to one of two application services, chosen by ManagedServerKind.get() on
 * each call, so a change of kind takes effect on the next call. The class holds no state, and
 * dispose has nothing to release.
 */
package com.intellij.jupyter.py.server

import com.intellij.codeWithMe.ClientId
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.ManagedServerKind
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.Job

class JupyterServerServiceImpl : JupyterServerService, Disposable {
  override fun dispose() {
    // no-op
  }

  override fun getCurrentExecution(managedServerConfiguration: JupyterManagedServerConfiguration): JupyterServerExecution? {
    return delegate().getCurrentExecution(managedServerConfiguration)
  }

  override fun startManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration,
                                  settings: ManagedServerJupyterModuleConnectionSettings?): JupyterServerExecution {
    return delegate().startManagedServer(managedServerConfiguration, settings)
  }

  override fun stopManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration): Job {
    return delegate().stopManagedServer(managedServerConfiguration)
  }

  /**
   * LEGACY and EXTENDED share one implementation and RUN_CONF uses the run configuration one; if
   * the service cannot be found, a RuntimeException naming the class, its class loader and the
   * current client id is thrown instead of returning null.
   */
  private fun delegate(): JupyterServerService =
    when (ManagedServerKind.get()) {
      ManagedServerKind.LEGACY, ManagedServerKind.EXTENDED -> ApplicationManager.getApplication().getService(OldJupyterServerServiceImpl::class.java) ?: run {
        throw RuntimeException("Cannot find service ${OldJupyterServerServiceImpl::class.java.name} (classloader=${OldJupyterServerServiceImpl::class.java.classLoader}, client=${ClientId.currentOrNull})")
      }
      ManagedServerKind.RUN_CONF -> ApplicationManager.getApplication().getService(JupyterServerServiceViaRunConfigurations::class.java) ?: run {
        throw RuntimeException("Cannot find service ${JupyterServerServiceViaRunConfigurations::class.java.name} (classloader=${JupyterServerServiceViaRunConfigurations::class.java.classLoader}, client=${ClientId.currentOrNull})")
      }
    }
}
