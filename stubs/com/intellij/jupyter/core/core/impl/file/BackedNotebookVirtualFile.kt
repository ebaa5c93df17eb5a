// Stand-in for the notebook core: a notebook (.ipynb) file and its model read from the notebook JSON.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.PythonLanguage
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BackedNotebookVirtualFile private constructor(val file: VirtualFile) {
  val originFile: VirtualFile get() = file
  val notebook: NotebookModel get() = NotebookModel(file)
  val notebookOrNull: NotebookModel? get() = notebook.takeIf { it.base != null }
  /** The notebook editor's text: one document per notebook, made from the file's cells on first use. */
  internal val document: Document get() = documents.getOrPut(file) { DocumentImpl(NotebookCellLines.textOf(cellsOf(readNotebook(file.contentsToByteArray())))) }

  override fun equals(other: Any?) = other is BackedNotebookVirtualFile && other.file == file
  override fun hashCode() = file.hashCode()
  override fun toString() = "BackedNotebookVirtualFile(${file.url})"

  companion object {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()
    internal fun isNotebookDocument(document: Document) = documents.containsValue(document)
    fun isBacked(file: VirtualFile) = !file.isDirectory && file.extension.equals("ipynb", ignoreCase = true)
    fun takeIfBacked(file: VirtualFile?) = file?.takeIf(::isBacked)?.let(::BackedNotebookVirtualFile)
    fun find(file: VirtualFile) = takeIfBacked(file)
    fun create(file: VirtualFile) = BackedNotebookVirtualFile(file)

    /** The notebook JSON of [bytes]; an empty file is an empty notebook, unparsable text gives null. */
    internal fun readNotebook(bytes: ByteArray): JSONObject? =
      if (bytes.isEmpty()) JSONObject().put("cells", JSONArray()).put("metadata", JSONObject()).put("nbformat", 4).put("nbformat_minor", 4)
      else runCatching { JSONObject(String(bytes)) }.getOrNull()

    internal fun cellsOf(json: JSONObject?): List<Pair<CellType, String>> = (0 until (json?.optJSONArray("cells")?.length() ?: 0)).map {
      val cell = json!!.getJSONArray("cells").getJSONObject(it)
      val source = cell.opt("source").let { s -> if (s is JSONArray) s.joinToString("") { it.toString() } else s?.toString().orEmpty() }
      when (cell.optString("cell_type")) { "markdown" -> CellType.MARKDOWN; "raw" -> CellType.RAW; else -> CellType.CODE } to source
    }
  }

  class NotebookModel internal constructor(private val file: VirtualFile) {
    internal val base = readNotebook(file.contentsToByteArray())
    private val document = documents[file]
    private val cells get() = document?.let { NotebookCellLines.cellsOf(it.text) } ?: cellsOf(base)

    fun cellsCount() = cells.size

    /** The notebook as nbformat 4 JSON: the file's own JSON, with the editor's cells when it is open. */
    val json: String?
      get() = base?.let { nb ->
        if (document == null) nb.toString(1)
        else JSONObject(nb.toString()).put("nbformat", 4).put("nbformat_minor", 4).put("cells", JSONArray(cells.map { (type, source) ->
          JSONObject().put("cell_type", type.name.lowercase()).put("metadata", JSONObject()).put("source", source).apply {
            // Cells from an open editor are saved with empty metadata. Code cells also get no
            // outputs and a null execution count, so the file's outputs are dropped. The IDE's
            // notebook editor keeps them.
            if (type == CellType.CODE) put("outputs", JSONArray()).put("execution_count", JSONObject.NULL)
          }
        })).toString(1)
      }

    val language: Language?
      get() = base?.optJSONObject("metadata").let { m ->
        val name = m?.optJSONObject("kernelspec")?.optString("language").orEmpty().ifEmpty { m?.optJSONObject("language_info")?.optString("name").orEmpty() }
        if (name.isEmpty() || name.equals("python", ignoreCase = true)) PythonLanguage.INSTANCE else null
      }
  }
}
