// Stand-in for the host IDE: the virtual file system over java.nio, and its utilities.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

abstract class VirtualFileSystem {
  abstract val protocol: String
  abstract fun findFileByPath(path: String): VirtualFile?
  open fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
}

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  abstract val fileSystem: VirtualFileSystem
  open val url: String get() = "${fileSystem.protocol}://$path"
  abstract val isDirectory: Boolean
  abstract val parent: VirtualFile?
  abstract val children: Array<VirtualFile>
  abstract val inputStream: InputStream
  abstract fun contentsToByteArray(): ByteArray
  open val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  open val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  open fun toNioPath(): Path = throw UnsupportedOperationException("$url is not a local file")

  override fun equals(other: Any?) = other is VirtualFile && other.fileSystem == fileSystem && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = url
}

abstract class LocalFileSystem : VirtualFileSystem() {
  abstract fun findFileByNioFile(file: Path): VirtualFile?
  abstract fun findFileByIoFile(file: File): VirtualFile?

  companion object {
    private val instance: LocalFileSystem = LocalFs()
    fun getInstance(): LocalFileSystem = instance
  }
}

private class LocalFs : LocalFileSystem() {
  private val files = ConcurrentHashMap<Path, LocalFile>()
  override val protocol = "file"

  override fun findFileByPath(path: String) = findFileByNioFile(Path.of(path))
  override fun findFileByIoFile(file: File) = findFileByNioFile(file.toPath())
  /**
   * Each call checks the disk directly, so files created outside the program are found at once;
   * the IDE's local file system may miss such files until it is refreshed.
   */
  override fun findFileByNioFile(file: Path): VirtualFile? {
    val p = file.toAbsolutePath().normalize()
    return if (Files.exists(p)) files.getOrPut(p) { LocalFile(this, p) } else null
  }
}

private class LocalFile(override val fileSystem: LocalFs, private val nio: Path) : VirtualFile() {
  override val name get() = nio.fileName?.toString() ?: "/"
  override val path get() = nio.toString()
  override val isDirectory get() = Files.isDirectory(nio)
  override val parent get() = nio.parent?.let { fileSystem.findFileByNioFile(it) }
  override val children: Array<VirtualFile>
    get() = if (!isDirectory) emptyArray() else Files.list(nio).use { s -> s.sorted().toList().mapNotNull { fileSystem.findFileByNioFile(it) }.toTypedArray() }
  override val inputStream: InputStream get() = Files.newInputStream(nio)
  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
  override fun toNioPath(): Path = nio
}

abstract class VirtualFileManager {
  abstract fun registerFileSystem(fileSystem: VirtualFileSystem)
  abstract fun findFileByUrl(url: String): VirtualFile?
  abstract fun findFileByNioPath(path: Path): VirtualFile?

  companion object {
    private val instance = object : VirtualFileManager() {
      val systems = ConcurrentHashMap<String, VirtualFileSystem>(mapOf("file" to LocalFileSystem.getInstance()))
      override fun registerFileSystem(fileSystem: VirtualFileSystem) {
        systems[fileSystem.protocol] = fileSystem
      }
      override fun findFileByUrl(url: String) =
        url.split("://", limit = 2).takeIf { it.size == 2 }?.let { (protocol, path) -> systems[protocol]?.findFileByPath(path) }
      override fun findFileByNioPath(path: Path) = LocalFileSystem.getInstance().findFileByNioFile(path)
    }

    fun getInstance(): VirtualFileManager = instance
  }
}

abstract class VirtualFileVisitor<T> {
  open fun visitFile(file: VirtualFile): Boolean = true
}

object VfsUtilCore {
  fun visitChildrenRecursively(file: VirtualFile, visitor: VirtualFileVisitor<*>) {
    if (visitor.visitFile(file)) file.children.forEach { visitChildrenRecursively(it, visitor) }
  }
}

object VfsUtil {
  /** The local file system reads the disk on every call, so there is nothing stale to refresh. */
  fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile) {}
}
