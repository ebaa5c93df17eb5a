// Stand-in for the Python plug-in: Python SDKs.
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectRootManager

object PythonSdkUtil {
  /**
   * Judged by home file name or version, not SDK type as in the plug-in.
   */
  @JvmStatic fun isPythonSdk(sdk: Sdk): Boolean =
    sdk.homePath?.substringAfterLast('/')?.startsWith("python") == true || sdk.versionString?.startsWith("Python") == true
  @JvmStatic fun findSdkByKey(key: String): Sdk? = ProjectJdkTable.getInstance().findJdk(key)
}

fun Module.getPythonSdk(): Sdk? = ModuleRootManager.getInstance(this).sdk?.takeIf(PythonSdkUtil::isPythonSdk)

fun Project.getPythonSdk(): Sdk? = ProjectRootManager.getInstance(this).projectSdk?.takeIf(PythonSdkUtil::isPythonSdk)
