// Stand-in for the host IDE: modules (in memory, one list per project).
package com.intellij.openapi.module

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

interface Module : Disposable, UserDataHolder {
  val name: String
  val project: Project
}

class ModuleImpl(override val name: String, override val project: Project, moduleTypeId: String) : UserDataHolderBase(), Module {
  override fun dispose() {}
  override fun toString() = "Module '$name'"
}

class ModuleManager(private val project: Project) {
  private val list = CopyOnWriteArrayList<Module>()
  val modules: Array<Module> get() = list.toTypedArray()
  fun findModuleByName(name: String): Module? = list.firstOrNull { it.name == name }

  fun newModule(name: String, moduleTypeId: String): Module = ModuleImpl(name, project, moduleTypeId).also { module ->
    list += module
    Disposer.register(project, module)
    Disposer.register(module) { list.remove(module) }
  }

  /**
   * This is the same as newModule here, unlike IntelliJ, where such a module is kept out of the
   * saved project model.
   */
  fun newNonPersistentModule(name: String, moduleTypeId: String) = newModule(name, moduleTypeId)
  fun disposeModule(module: Module) = Disposer.dispose(module)

  companion object {
    fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}

class ModuleType(val id: String)

class ModuleTypeManager private constructor() {
  val defaultModuleType = ModuleType("PYTHON_MODULE")

  companion object {
    private val instance = ModuleTypeManager()
    fun getInstance() = instance
  }
}
