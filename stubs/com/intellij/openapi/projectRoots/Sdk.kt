// Stand-in for the host IDE: SDKs (an interpreter path) and the SDK table.
package com.intellij.openapi.projectRoots

import java.util.concurrent.CopyOnWriteArrayList

interface Sdk {
  val name: String
  val homePath: String?
  val versionString: String?
}

class ProjectJdkImpl(override val name: String, override val homePath: String?) : Sdk {
  // What `<homePath> --version` prints, e.g. "Python 3.11.2".
  override val versionString: String? by lazy {
    // The interpreter is run on first read, unlike IntelliJ, which returns the version string
    // stored with the SDK.
    runCatching {
      val process = ProcessBuilder(homePath!!, "--version").redirectErrorStream(true).start()
      process.inputStream.bufferedReader().readText().trim().takeIf { process.waitFor() == 0 && it.isNotEmpty() }
    }.getOrNull()
  }
  override fun toString() = name
}

class ProjectJdkTable private constructor() {
  private val jdks = CopyOnWriteArrayList<Sdk>()
  fun findJdk(name: String): Sdk? = jdks.firstOrNull { it.name == name }
  fun addJdk(sdk: Sdk) { jdks += sdk }

  companion object {
    private val instance = ProjectJdkTable()
    fun getInstance() = instance
  }
}
