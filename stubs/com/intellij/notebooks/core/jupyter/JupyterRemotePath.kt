// Stand-in for the notebook core: a path on a remote Jupyter server.
package com.intellij.notebooks.core.jupyter

data class JupyterRemotePath(val authority: String, val jupyterPath: String) {
  val isAuthority: Boolean get() = jupyterPath.isEmpty()
  val name: String? get() = if (isAuthority) null else jupyterPath.substringAfterLast('/')
  val nameOrAuthority: String get() = name ?: authority
  val parent: JupyterRemotePath? get() = if (isAuthority) null else copy(jupyterPath = jupyterPath.substringBeforeLast('/', ""))
  val fullPath: String get() = if (isAuthority) authority else "$authority/$jupyterPath"
  val fullPathParts: List<String> get() = listOf(authority) + if (isAuthority) emptyList() else jupyterPath.split('/')
  fun resolve(name: String) = copy(jupyterPath = normalize("$jupyterPath/$name"))
  fun isParentForOrEqual(other: JupyterRemotePath) =
    other.authority == authority && (isAuthority || other.jupyterPath == jupyterPath || other.jupyterPath.startsWith("$jupyterPath/"))
  override fun toString() = fullPath

  companion object {
    private val AUTHORITY = Regex("[\\w.\\-\\[\\]]+:\\d+")
    private fun normalize(path: String) = path.split('/').filter { it.isNotEmpty() }.joinToString("/")
    operator fun get(authority: String) = JupyterRemotePath(authority, "")
    fun parse(text: String): JupyterRemotePath? {
      val authority = text.trimStart('/').substringBefore('/')
      return if (AUTHORITY.matches(authority)) JupyterRemotePath(authority, normalize(text.trimStart('/').substringAfter('/', ""))) else null
    }
  }
}
