package com.intellij.jupyter.py

import com.intellij.notebook.editor.BackFileViewProvider
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.impl.cache.impl.id.LexingIdIndexer
import com.intellij.psi.impl.cache.impl.todo.LexerBasedTodoIndexer
import com.intellij.util.indexing.FileContentImpl
import kotlin.test.*

class IndexTest {
  private val project = TestHost.openProject(mapOf("nb.ipynb" to notebook("answer = compute(41)  # TODO check"), "front.py" to "# TODO x"))
  private fun content(name: String) = FileContentImpl(LocalFileSystem.getInstance().findFileByPath("${project.basePath}/$name")!!)
  private fun ids(name: String = "nb.ipynb") =
    ExtensionPointName<LexingIdIndexer>("com.intellij.idIndexer").extensionList.single().map(content(name)).mapKeys { it.key.word }
  private fun todos(name: String = "nb.ipynb") =
    ExtensionPointName<LexerBasedTodoIndexer>("com.intellij.todoIndexer").extensionList.single().map(content(name)).mapKeys { it.key.pattern }

  // Sets a system property for the block and clears it afterwards, even when the block throws. The
  // property is cleared rather than restored.
  private fun <T> with(property: String, value: String, block: () -> T) =
    try { System.setProperty(property, value); block() } finally { System.clearProperty(property) }

  @Test
  fun `the id indexer lists the words of the code cells`() =
    assertEquals(mapOf("answer" to 1, "compute" to 1, "TODO" to 2, "check" to 2), ids())

  @Test
  fun `the todo indexer counts the TODOs of the code cells`() = assertEquals(mapOf("TODO" to 1), todos())

  @Test
  fun `index settings and front files`() {
    // With indexing disabled, both indexers return empty maps.
    with("jupyter.index.enabled", "false") { assertEquals(emptyMap(), ids()); assertEquals(emptyMap(), todos()) }
    content("front.py").file.putUserData(BackFileViewProvider.FRONT_FILE_KEY, true)
    assertEquals(emptyMap(), todos("front.py"))
    with("jupyter.index.single.file", "true") {
      assertEquals(4, ids()["words"])
      assertEquals(mapOf("TODO" to 1), todos("front.py"))
    }
  }
}
