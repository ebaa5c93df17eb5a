/*
 * Keeps in-memory, non-persistent modules for remote Jupyter authorities so that code insight
 * works on remote files. The first remote file seen for an authority creates one module. That
 * module's content root and source folder sit on the remote URL, and a module library points at
 * the authority's local cache directory. All state lives in the authority-to-modules map. Each
 * module removes itself from its list when disposed. Modules are disposed when a server disappears
 * from the settings, and all of them are disposed when the local root changes. Callers of
 * ensureModuleInitialized must hold the write-intent lock.
 */
package com.intellij.jupyter.py.remote.modules

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.JupyterRemoteServersSettingsListener
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.py.remote.JupyterRemoteLocalRootManager
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.rootManager
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryUtil
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresEdt

@Service(Service.Level.PROJECT)
class JupyterRemoteEphemeralModuleManager(val project: Project) : Disposable {
  /**
   * Plain HashMap with no locking. An empty list is stored before creation starts and acts as the
   * "already handled" marker for that authority.
   */
  private val registeredModulesByAuthority: MutableMap<String, MutableList<Module>> = HashMap()

  /**
   * Handles each key present in the old set but absent from the new one. Its map entry is dropped
   * at once, but the module disposal is deferred to the EDT and skipped if the project is already
   * disposed.
   */
  private val knownRemoteServerListener = JupyterRemoteServersSettingsListener { oldSet, newSet ->
    for (oldServerSettings in oldSet.keys) {
      if (oldServerSettings !in newSet) {
        val registeredModules = registeredModulesByAuthority.remove(oldServerSettings)
        if (registeredModules != null) {
          // Iterates a snapshot, because disposing a module runs the Disposer callback that
          // removes it from this list.
          for (registeredModule in registeredModules.toList()) {
            invokeLater {
              registeredModule.project.takeIf { !it.isDisposed }?.let { ModuleManager.getInstance(it).disposeModule(registeredModule) }
            }
          }
        }
      }
    }
  }

  init {
    // All modules are dropped, and the map is cleared. A later ensureModuleInitialized call for an
    // authority builds its module again.
    JupyterRemoteLocalRootManager.onLocalRootChange {
      invokeLater {
        disposeRegisteredModules()
      }
    }

    // Connecting with this service as parent ends the subscription when the service is disposed.
    ApplicationManager.getApplication().messageBus.connect(this).subscribe(JupyterConnectionParametersSettings.REMOTE_SERVERS_TOPIC, knownRemoteServerListener)
  }

  override fun dispose() {}

  @RequiresEdt
  fun isModuleRegistered(module: Module): Boolean = registeredModulesByAuthority.values.any { module in it }

  /**
   * A method that creates a fake module for a remote file.
   */
  fun ensureModuleInitialized(file: JupyterRemoteVirtualFile) {
    ApplicationManager.getApplication().assertWriteIntentLockAcquired()

    val newList: MutableList<Module> = ArrayList<Module>(0)
    val authority = file.remotePath.authority

    // putIfAbsent returns null only on the first call for an authority. For example, the first
    // file under "abc" creates the module, and every later file under "abc" returns here without
    // work. The marker stays even if creation throws, so that authority is not retried until the
    // map is cleared.
    if (registeredModulesByAuthority.putIfAbsent(authority, newList) == null) {
      val connectionSettings = JupyterConnectionParametersSettings.getInstance(project).getConnectionSettingsForAuthority(authority)
                               ?: error("Bug. Tried to get connection settings for file $file and found nothing.")
      // We have not registered module for this file yet.
      ensureModuleInitialized(project, authority, newList, connectionSettings)

      // Only logs; nothing is retried when the file still has no module.
      if (ProjectFileIndex.getInstance(project).getModuleForFile(file) == null) {
        Logger.getInstance(JupyterRemoteEphemeralModuleManager::class.java).warn("Module for the $file wasn't initialized correctly in the project $project. Absence of this message is required for the code insight.")
      }
    }
  }

  /**
   *  Fictive module creation
   */
  private fun ensureModuleInitialized(
    project: Project,
    authority: String,
    moduleList: MutableList<Module>,
    connectionSettings: ConfiguredServerJupyterModuleConnectionSettings
  ) {
    val moduleName = moduleName(authority)
    // If a module with this name already exists, nothing is created. Its list stays empty, so
    // isModuleRegistered reports false for that module.
    if (ModuleManager.getInstance(project).findModuleByName(moduleName) == null) {
      if (Logger.getInstance(JupyterRemoteEphemeralModuleManager::class.java).isDebugEnabled) {
        Logger.getInstance(JupyterRemoteEphemeralModuleManager::class.java).debug("Creating a non-persistent module for authority $authority", null)
      }

      // Creating the module and committing its root models need a write action.
      val module = runWriteAction { createModule(project, moduleName, authority) }

      // Keeps the list in step with the module's lifetime, whichever code path disposes it.
      val disposable = Disposable {
        moduleList.remove(module)
      }

      Disposer.register(module, disposable)
      moduleList.add(module)

      // Binds the authority's connection settings to the new module.
      JupyterConnectionParametersSettings.getInstance(module.project).setConnectionParametersForModule(module, connectionSettings)
    }
  }

  private fun createModule(project: Project, moduleName: String, authority: String): Module {
    val moduleManager = ModuleManager.getInstance(project)
    val moduleType = ModuleTypeManager.getInstance().defaultModuleType
    val module = moduleManager.newNonPersistentModule(moduleName, moduleType.id)

    val moduleRootManager = module.rootManager
    val moduleModifiableModel = moduleRootManager.modifiableModel

    initializeNewModule(moduleModifiableModel, authority)
    return module
  }

  private fun initializeNewModule(moduleModifiableModel: ModifiableRootModel, rootName: String) {
    val virtualCacheRootURL = "jupyter-remote://" + rootName

    moduleModifiableModel.addContentEntry(virtualCacheRootURL)
      .addSourceFolder(virtualCacheRootURL, false)
    Logger.getInstance(JupyterRemoteEphemeralModuleManager::class.java).run {
      if (isDebugEnabled) {
        debug("Non-persistent module: add contents entry and source folder $virtualCacheRootURL", null)
      }
    }

    val libraryTable = moduleModifiableModel.moduleLibraryTable
    val libraryModel = LibraryUtil.createLibrary(libraryTable, "LocalCache").modifiableModel

    // The local directory where the remote file system caches this authority's files. It is added
    // below as a source root of the library.
    val localCachePath = JupyterRemoteFileSystem.getInstance().remotePathToLocalFilePath(JupyterRemotePath[rootName]).toAbsolutePath()

    Logger.getInstance(Library.ModifiableModel::class.java).run {
      if (isDebugEnabled) {
        debug("Non-persistent module: add library \"LocalCache\" with root file://$localCachePath" + " type sources", null)
      }
    }

    libraryModel.addRoot("file://${localCachePath}", OrderRootType.SOURCES)
    // The library model is committed before the root model that owns its table.
    libraryModel.commit()

    // The module uses the project SDK rather than its own.
    moduleModifiableModel.inheritSdk()
    moduleModifiableModel.commit()
  }

  private fun disposeRegisteredModules() {
    for (moduleList in registeredModulesByAuthority.values) {
      // Converting to a list to ensure we have a snapshot of a list at this point.
      val modulesToDispose = moduleList.toList()

      for (module in modulesToDispose) {
        ModuleManager.getInstance(module.project).disposeModule(module)
      }
    }

    // Lists are already emptied by the disposal callbacks; clearing also removes the markers,
    // including those of authorities whose module creation did not finish.
    registeredModulesByAuthority.clear()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterRemoteEphemeralModuleManager {
      return project.service()
    }

    private fun moduleName(authority: String): String {
      // For example, "abc" gives "jupyter-remote-abc". The name is checked with findModuleByName
      // so that a second module with the same name is not created.
      return "jupyter-remote-" + authority
    }
  }
}
