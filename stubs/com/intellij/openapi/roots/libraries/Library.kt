// Stand-in for the host IDE: libraries (named sets of root URLs) and library tables.
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.roots.OrderRootType
import java.util.concurrent.CopyOnWriteArrayList

interface Library {
  val name: String
  val modifiableModel: ModifiableModel
  fun getUrls(rootType: OrderRootType): Array<String>

  interface ModifiableModel {
    fun addRoot(url: String, rootType: OrderRootType)
    fun commit()
  }
}

private class LibraryImpl(override val name: String) : Library {
  private val roots = CopyOnWriteArrayList<Pair<OrderRootType, String>>()
  override fun getUrls(rootType: OrderRootType) = roots.filter { it.first == rootType }.map { it.second }.toTypedArray()
  override val modifiableModel: Library.ModifiableModel get() = object : Library.ModifiableModel {
    private val added = ArrayList<Pair<OrderRootType, String>>()
    override fun addRoot(url: String, rootType: OrderRootType) { added += rootType to url }
    // Commit needs no write action here, while the IDE's library model asserts write access when
    // committing.
    override fun commit() { roots += added; added.clear() }
  }
}

class LibraryTable {
  internal val list = CopyOnWriteArrayList<Library>()
  val libraries: Array<Library> get() = list.toTypedArray()
}

object LibraryUtil {
  fun createLibrary(table: LibraryTable, name: String): Library = LibraryImpl(name).also { table.list += it }
}
