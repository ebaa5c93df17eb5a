// Stand-in for the host IDE: projects and the project manager.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class Project(val name: String, val basePath: String) :
  ComponentManager(ApplicationManager.getApplication().messageBus) {
  override fun toString() = "Project($name)"
}

abstract class ProjectManager {
  abstract val openProjects: Array<Project>
  abstract val defaultProject: Project
  abstract fun closeProject(project: Project)

  companion object {
    private val instance = object : ProjectManager() {
      val projects = CopyOnWriteArrayList<Project>()
      override val openProjects get() = projects.toTypedArray()
      override val defaultProject by lazy { Project("Default", System.getProperty("user.home")) }
      // No project-closing events are published here, unlike IntelliJ; the project is just dropped
      // from the list and disposed.
      override fun closeProject(project: Project) {
        projects.remove(project)
        Disposer.dispose(project)
      }
    }

    fun getInstance(): ProjectManager = instance

    /** Used by the host when it opens a project. */
    internal fun opened(project: Project) {
      instance.projects.add(project)
    }
  }
}

interface DumbAware

abstract class DumbAwareAction : AnAction(), DumbAware

val Module.rootManager: ModuleRootManager
  get() = ModuleRootManager.getInstance(this)
