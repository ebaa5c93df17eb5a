// Stand-in for the host IDE: extension points filled from the plug-in descriptor.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T>
    get() = appExtensions.getOrPut(name) { Extensions.classes(name).map { Extensions.create(it, null) } }.let { cast(it) }

  fun getExtensions(project: Project): List<T> =
    cast(Extensions.perProject(project).getOrPut(name) { Extensions.classes(name).map { Extensions.create(it, project) } })

  @Suppress("UNCHECKED_CAST")
  private fun cast(list: List<Any>) = list as List<T>

  companion object {
    private val appExtensions = ConcurrentHashMap<String, List<Any>>()

    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

/** The host's registry: extension point name to implementation class names, as plugin.xml lists them. */
object Extensions {
  private val registered = ConcurrentHashMap<String, MutableList<String>>()
  private val projectExtensions = java.util.WeakHashMap<Project, MutableMap<String, List<Any>>>()

  fun register(epName: String, className: String) {
    registered.getOrPut(epName) { java.util.concurrent.CopyOnWriteArrayList() }.add(className)
  }

  fun classes(epName: String): List<String> = registered[epName].orEmpty()

  internal fun perProject(project: Project) = synchronized(projectExtensions) { projectExtensions.getOrPut(project) { ConcurrentHashMap() } }

  /** Instantiates a class with a (Project) constructor when a project is given and it has one, else with (). */
  fun create(className: String, project: Project?): Any {
    val cls = Class.forName(className)
    val ctor = cls.declaredConstructors.firstOrNull { project != null && it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
               ?: cls.getDeclaredConstructor()
    ctor.isAccessible = true
    return if (ctor.parameterCount == 1) ctor.newInstance(project) else ctor.newInstance()
  }
}
