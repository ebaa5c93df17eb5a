// Stand-in for the host IDE: project and module roots (content entries, source folders, libraries, SDKs).
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.libraries.LibraryTable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.util.WeakHashMap

class OrderRootType private constructor(val name: String) {
  override fun toString() = name

  companion object {
    val SOURCES = OrderRootType("SOURCES")
  }
}

class ContentEntry(val url: String) {
  /**
   * Source folders are not recorded here, unlike IntelliJ, which adds them to the content entry.
   */
  fun addSourceFolder(url: String, isTestSource: Boolean) {}
}

class ProjectRootManager(project: Project) {
  @Volatile var projectSdk: Sdk? = null

  companion object {
    fun getInstance(project: Project): ProjectRootManager = project.getService(ProjectRootManager::class.java)
  }
}

class ModuleRootManager private constructor(val module: Module) {
  @Volatile var contentEntries: List<ContentEntry> = emptyList()
    internal set
  val contentRootUrls: List<String> get() = contentEntries.map { it.url }
  val contentRoots: Array<VirtualFile> get() = contentRootUrls.mapNotNull { VirtualFileManager.getInstance().findFileByUrl(it) }.toTypedArray()
  internal val libraryTable = LibraryTable()
  @Volatile internal var inheritsSdk = true
  private var ownSdk: Sdk? = null
  /**
   * Setting sdk takes effect at once here, unlike IntelliJ, where the module SDK is changed
   * through a modifiable model and a commit.
   */
  var sdk: Sdk?
    get() = if (inheritsSdk) ProjectRootManager.getInstance(module.project).projectSdk else ownSdk
    set(value) { ownSdk = value; inheritsSdk = false }
  val modifiableModel: ModifiableRootModel get() = ModifiableRootModel(this)

  companion object {
    private val managers = WeakHashMap<Module, ModuleRootManager>()
    fun getInstance(module: Module): ModuleRootManager = synchronized(managers) { managers.getOrPut(module) { ModuleRootManager(module) } }
  }
}

/** Changes to the module's roots; content entries and the SDK choice take effect on commit. */
class ModifiableRootModel internal constructor(private val manager: ModuleRootManager) {
  private val entries = manager.contentEntries.toMutableList()
  private var inherit = manager.inheritsSdk
  val moduleLibraryTable: LibraryTable get() = manager.libraryTable
  fun addContentEntry(url: String) = ContentEntry(url).also { entries += it }
  fun inheritSdk() { inherit = true }
  /**
   * Committing sends no roots-changed event here, unlike IntelliJ, which notifies its root
   * listeners.
   */
  fun commit() { manager.contentEntries = entries.toList(); manager.inheritsSdk = inherit }
}

class ProjectFileIndex private constructor(private val project: Project) {
  /** The module with the longest content entry URL that contains the file's URL. */
  fun getModuleForFile(file: VirtualFile): Module? = ModuleManager.getInstance(project).modules
    .flatMap { m -> ModuleRootManager.getInstance(m).contentRootUrls.map { it.removeSuffix("/") to m } }
    .filter { (root, _) -> file.url == root || file.url.startsWith("$root/") }
    .maxByOrNull { it.first.length }?.second

  companion object {
    fun getInstance(project: Project) = ProjectFileIndex(project)
  }
}
