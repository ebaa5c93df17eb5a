// Stand-in for the notebook core: the remote file system jupyter-remote://<authority>/<path>, mirrored in a local cache folder.
package com.intellij.notebooks.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.DirectoryModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.JupyterFileContentsApi
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.util.messages.Topic
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JupyterRemoteFileSystem private constructor() : VirtualFileSystem() {
  override val protocol = "jupyter-remote"
  private val announced = ConcurrentHashMap.newKeySet<Path>()

  @Volatile private var root: Path? = null

  /** The cache root: what was set, else the setting `jupyter.remote.cache`, else jupyter-remote-cache in the temp folder. */
  var localRoot: Path
    get() = root ?: System.getProperty("jupyter.remote.cache")?.let(Path::of) ?: Path.of(System.getProperty("java.io.tmpdir"), "jupyter-remote-cache")
    set(value) { root = value }

  fun remotePathToLocalFilePath(path: JupyterRemotePath): Path =
    localRoot.resolve(path.authority.replace(':', '_')).let { if (path.isAuthority) it else it.resolve(path.jupyterPath) }

  override fun findFileByPath(path: String) = JupyterRemotePath.parse(path)?.let(::findFileByPath)

  /** The file when its cache entry exists. */
  fun findFileByPath(path: JupyterRemotePath) = if (Files.exists(remotePathToLocalFilePath(path))) JupyterRemoteVirtualFile(this, path) else null

  /** Downloads [path]: a file's content, or a directory's listing with its direct child files. */
  suspend fun openAsVirtualFile(path: JupyterRemotePath, scope: CoroutineScope? = null): JupyterRemoteVirtualFile = withContext(Dispatchers.IO) {
    val api = api(path)
    val local = remotePathToLocalFilePath(path)
    val node = api.getFileNode(path.jupyterPath, true) ?: throw FileNotFoundException("$path is not on the server")
    if (node is DirectoryModel) {
      Files.createDirectories(local)
      val names = node.content.orEmpty().map { it.name }.toSet()
      Files.list(local).use { it.toList() }.filter { it.fileName.toString() !in names }.forEach { it.toFile().deleteRecursively() }
      node.content.orEmpty().forEach {
        val child = local.resolve(it.name)
        if (it is DirectoryModel) Files.createDirectories(child) else store(child, api.readFile(path.resolve(it.name).jupyterPath))
      }
    }
    else store(local.also { Files.createDirectories(it.parent) }, api.readFile(path.jupyterPath))
    JupyterRemoteVirtualFile(this@JupyterRemoteFileSystem, path)
  }

  /** Replaces [target] at once, so that a reader never sees a half-written file. */
  internal fun store(target: Path, bytes: ByteArray) {
    val temp = Files.write(Files.createTempFile(Files.createDirectories(localRoot), ".download", null), bytes)
    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }

  /** Creates the authority's cache folder; the first time (per cache root) it announces [JupyterVFileEvent.AuthorityCreated]. */
  fun getOrCreateAuthorityDirectory(authority: String): JupyterRemoteVirtualFile {
    val path = JupyterRemotePath[authority]
    val dir = Files.createDirectories(remotePathToLocalFilePath(path)).toAbsolutePath()
    return JupyterRemoteVirtualFile(this, path).also {
      if (announced.add(dir)) ApplicationManager.getApplication().messageBus.syncPublisher(JupyterVFileEvent.TOPIC).invoke(JupyterVFileEvent.AuthorityCreated(it))
    }
  }

  fun isValidName(name: String) = name.isNotEmpty() && '/' !in name && name != "." && name != ".."

  internal fun api(path: JupyterRemotePath) = JupyterFileContentsApi.forAuthority(path.authority) ?: throw IOException("No Jupyter server is configured for ${path.authority}")

  companion object {
    private val fs by lazy { JupyterRemoteFileSystem().also { VirtualFileManager.getInstance().registerFileSystem(it) } }
    fun getInstance() = fs
  }
}

class JupyterRemoteVirtualFile internal constructor(override val fileSystem: JupyterRemoteFileSystem, val remotePath: JupyterRemotePath) : VirtualFile() {
  private val local get() = fileSystem.remotePathToLocalFilePath(remotePath)
  override val name get() = remotePath.nameOrAuthority
  override val path get() = remotePath.fullPath
  override val isDirectory get() = Files.isDirectory(local)
  override val parent get() = remotePath.parent?.let { fileSystem.findFileByPath(it) }
  override val children: Array<VirtualFile>
    get() = if (!isDirectory) emptyArray() else Files.list(local).use { s -> s.map { it.fileName.toString() }.sorted().toList() }
      .map { JupyterRemoteVirtualFile(fileSystem, remotePath.resolve(it)) }.toTypedArray()
  override val inputStream: InputStream get() = Files.newInputStream(local)
  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(local)
}

sealed class JupyterVFileEvent {
  class AuthorityCreated(val file: JupyterRemoteVirtualFile) : JupyterVFileEvent()
  class CreatedOnServer(val path: JupyterRemotePath) : JupyterVFileEvent()
  class DeletedOnServer(val path: JupyterRemotePath) : JupyterVFileEvent()
  class DirectoryContentChanged(val path: JupyterRemotePath) : JupyterVFileEvent()

  fun interface Listener {
    fun invoke(event: JupyterVFileEvent)
  }

  companion object {
    val TOPIC = Topic.create("Jupyter remote files", Listener::class.java)
  }
}
