/*
 * Verifies the module created for each remote server shown in the Project view. The test checks
 * its name built from the authority, its remote content root, and a LocalCache library pointing at
 * the local mirror of the server root. It also checks that run configurations leave the module out
 * and that it goes away when the server is removed or the local root changes. withShownServer
 * starts a server, registers it, renders the tree and waits for the module before running the
 * body.
 */
package com.intellij.jupyter.py

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.execution.runConfiguration.JupyterServerRunConfigurationModulesProvider
import com.intellij.jupyter.py.remote.JupyterRemoteLocalRootManager
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.ProjectFileIndex
import java.nio.file.Files
import kotlin.test.*

class RemoteModulesTest {
  private val fs = JupyterRemoteFileSystem.getInstance()
  private lateinit var project: Project
  private lateinit var server: ConfiguredServerJupyterModuleConnectionSettings
  // Computed from the current server's authority, so it is valid only after withShownServer has
  // set server.
  private val name get() = "jupyter-remote-${server.authority}"

  private fun withShownServer(test: () -> Unit) = JupyterServer().use { s ->
    project = TestHost.openProject()
    server = ConfiguredServerJupyterModuleConnectionSettings("http://${s.authority}", s.token)
    JupyterConnectionParametersSettings.getInstance(project).addRemoteServer(server)
    showAndWaitForModule(true)
    test()
  }

  // The tree is rendered only when the module is expected; removal is just awaited. Either way the
  // module list is polled until it matches.
  private fun showAndWaitForModule(present: Boolean) {
    if (present) TestHost.tree(project)
    TestHost.waitUntil("module present: $present") { (ModuleManager.getInstance(project).findModuleByName(name) != null) == present }
  }

  @Test
  fun `a shown server gets an ephemeral module that run configurations leave out, gone with the server`() = withShownServer {
    val module = ModuleManager.getInstance(project).findModuleByName(name)!!
    val root = JupyterRemotePath[server.authority]
    val roots = ModuleRootManager.getInstance(module)
    assertEquals(listOf("jupyter-remote://${server.authority}"), roots.contentRootUrls)
    val library = roots.modifiableModel.moduleLibraryTable.libraries.single()
    assertEquals("LocalCache", library.name)
    // The library's one source root is the local cache path mapped from the server's remote root.
    assertEquals(listOf("file://${fs.remotePathToLocalFilePath(root).toAbsolutePath()}"), library.getUrls(OrderRootType.SOURCES).toList())
    // The remote root file resolves to this module in the project file index.
    assertEquals(module, ProjectFileIndex.getInstance(project).getModuleForFile(fs.findFileByPath(root)!!))
    // Run configurations get every project module except this one.
    assertEquals(ModuleManager.getInstance(project).modules.toList() - module, JupyterServerRunConfigurationModulesProvider.modulesFor(project).toList())

    JupyterConnectionParametersSettings.getInstance(project).removeRemoteServer(server)
    showAndWaitForModule(false)
  }

  @Test
  fun `a local root change drops the module and the next announcement builds it again`() = withShownServer {
    val old = fs.localRoot
    // Swapping the cache directory drops the module, and the next tree render builds it again. The
    // old root is restored in finally.
    JupyterRemoteLocalRootManager.setLocalRoot(Files.createTempDirectory("cache"))
    try {
      showAndWaitForModule(false)
      showAndWaitForModule(true)
    }
    finally {
      JupyterRemoteLocalRootManager.setLocalRoot(old)
    }
  }
}
