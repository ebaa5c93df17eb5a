// Stand-in for the notebook core: the cells of a notebook editor's text ("#%%" marker lines start cells).
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

class NotebookCellLines private constructor(private val document: Document) {
  enum class CellType(internal val marker: String) { CODE("#%%"), MARKDOWN("#%% md"), RAW("#%% raw") }
  data class Interval(val type: CellType, val lines: IntRange)

  val intervals: List<Interval> get() = intervalsOf(document.text.split('\n'))

  companion object {
    fun get(editor: Editor) = NotebookCellLines(editor.document)

    private fun typeOf(line: String) = if (!line.startsWith("#%%")) null else when (line.drop(3).trim()) {
      "md", "markdown" -> CellType.MARKDOWN
      "raw" -> CellType.RAW
      else -> CellType.CODE
    }

    internal fun intervalsOf(lines: List<String>): List<Interval> {
      val starts = lines.indices.filter { typeOf(lines[it]) != null }.toMutableList()
      if (starts.firstOrNull() != 0 && lines.takeWhile { typeOf(it) == null }.any { it.isNotBlank() }) starts.add(0, 0)
      return starts.mapIndexed { i, s -> Interval(typeOf(lines[s]) ?: CellType.CODE, s until (starts.getOrNull(i + 1) ?: lines.size)) }
    }

    internal fun sourceOf(lines: List<String>, interval: Interval): String {
      val first = interval.lines.first + if (typeOf(lines[interval.lines.first]) != null) 1 else 0
      return lines.subList(first, interval.lines.last + 1).dropLastWhile { it.isBlank() }.joinToString("\n")
    }

    /** The cells of a notebook text as (type, source) pairs. */
    internal fun cellsOf(text: String): List<Pair<CellType, String>> =
      text.split('\n').let { lines -> intervalsOf(lines).map { it.type to sourceOf(lines, it) } }

    internal fun textOf(cells: List<Pair<CellType, String>>) = cells.joinToString("\n") { (type, source) -> type.marker + "\n" + source }
  }
}

/**
 * The interval is fixed when the pointer is created and does not follow document edits, unlike the
 * platform's pointers, which track the cell.
 */
class NotebookIntervalPointer(private val interval: NotebookCellLines.Interval?) {
  fun get(): NotebookCellLines.Interval? = interval
}

class NotebookIntervalPointerFactory private constructor() {
  fun create(interval: NotebookCellLines.Interval) = NotebookIntervalPointer(interval)

  companion object {
    private val instance = NotebookIntervalPointerFactory()
    fun get(editor: Editor) = instance
  }
}
