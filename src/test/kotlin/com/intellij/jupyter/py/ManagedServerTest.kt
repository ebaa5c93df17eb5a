/*
 * Tests starting and stopping managed Jupyter servers through JupyterServerService. It checks the
 * execution's states (Starting, then Started with connection parameters, then Finished), the usage
 * event, which Python SDK is chosen, and the RUN_CONF path. Fake interpreters are shell scripts
 * that answer --version, append their name to a shared runs file, print a server start line and
 * then run an optional tail. The runs file's lines give the order in which SDKs were launched.
 */
package com.intellij.jupyter.py

import com.intellij.internal.statistic.eventLog.FeatureUsageLogger
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings as Extended
import com.intellij.jupyter.core.jupyter.connections.settings.LegacyManagedServerJupyterModuleConnectionSettings as Legacy
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.common.*
import com.intellij.jupyter.py.server.*
import com.intellij.openapi.components.service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.projectRoots.*
import com.intellij.openapi.roots.*
import java.net.*
import java.nio.file.Files
import kotlin.io.path.*
import kotlin.test.*
import kotlinx.coroutines.*

class ManagedServerTest {
  private val dir = Files.createTempDirectory("sdks")
  // Appended to by every fake script launch and read at the end of the SDK test.
  private val runs = dir.resolve("runs")

  /** A fake interpreter that prints a server's start line, then exits (or sleeps). */
  private fun fake(name: String, tail: String = "") = dir.resolve("python-$name").run {
    // The script exits early on --version so the SDK has a version string. Otherwise it logs its
    // name, prints the start line and runs the tail; with no tail it exits right away.
    writeText("#!/bin/sh\n[ \"$1\" = --version ] && { echo Python 9.9; exit 0; }\necho $name >> $runs\n" +
              "echo 'Jupyter Notebook is running at http://127.0.0.1:9/?token=t'\n$tail\n")
    toFile().setExecutable(true)
    // Registered in the JDK table under a name built from the temp dir and the fake's name, so
    // settings can find the SDK by that name.
    ProjectJdkImpl("$dir-$name", toString()).also { ProjectJdkTable.getInstance().addJdk(it) }
  }

  // Each configuration opens a fresh project and uses its first module.
  private fun config() = JupyterManagedServerConfiguration(ModuleManager.getInstance(TestHost.openProject()).modules.first())
  private fun start(c: JupyterManagedServerConfiguration, s: ManagedServerJupyterModuleConnectionSettings?) =
    JupyterServerService.instance.startManagedServer(c, s) as JupyterServerExecutionImpl
  // Waits at most 60 s for connection parameters; a failed start surfaces here as the deferred's
  // exception.
  private fun JupyterServerExecutionImpl.await() = runBlocking { withTimeout(60_000) { connectionDeferred.await() } }
  // Returns the HTTP status, or null when connecting fails; the null shows the server is gone.
  private fun get(url: String) = runCatching { (URI(url).toURL().openConnection() as HttpURLConnection).responseCode }.getOrNull()

  @Test
  fun `a managed server starts with the project SDK, is logged and stops`() {
    val c = config()
    val execution = start(c, null)
    assertEquals(JupyterServerStarting, execution.state)
    val params = execution.await()
    assertEquals(params, (execution.state as JupyterServerStarted).connectionParameters)
    assertEquals(200, get("${params.url}/api/contents?token=${params.authHandler.token}"))
    // The version is taken from the second word, without its last component. For example, "Python
    // 3.11.4" splits to "3.11.4" and becomes "3.11".
    val version = TestHost.PYTHON.versionString!!.split(' ')[1].substringBeforeLast('.')
    TestHost.waitUntil("usage event") { FeatureUsageLogger.events.any { "jupyter.py.started.with.sdk" in it && "python_version=$version" in it } }
    runBlocking { JupyterServerService.instance.stopManagedServer(c).join() }
    TestHost.waitUntil("the end") { execution.state == JupyterServerFinished }
    assertNull(JupyterServerService.instance.getCurrentExecution(c))
    assertNull(get("${params.url}/api"))
  }

  @Test
  fun `the SDK is the extended settings' one, else the module's, else the project's`() {
    val (a, b, x) = listOf(fake("a"), fake("b"), fake("x"))
    val c = config()
    // Starts a server, takes the SDK reported in its parameters, then waits for Finished, since
    // the fake exits after printing the start line.
    fun sdk(s: ManagedServerJupyterModuleConnectionSettings?) = start(c, s).run {
      await().pythonSdk.also { TestHost.waitUntil("the end") { state == JupyterServerFinished } }
    }
    ModuleRootManager.getInstance(c.module).sdk = a
    ProjectRootManager.getInstance(c.module.project).projectSdk = b
    // With no settings the module's SDK wins over the project's.
    assertSame(a, sdk(null))
    assertSame(x, sdk(Extended(x.name)))
    // An empty SDK name in extended settings falls back to the module's SDK.
    assertSame(a, sdk(Extended("")))
    ModuleRootManager.getInstance(c.module).sdk = null
    // With the module SDK cleared, legacy settings use the project SDK.
    assertSame(b, sdk(Legacy))
    val failed = start(c, Extended("nope"))
    // An unknown SDK name yields an execution that is already Finished on return, and awaiting it
    // throws.
    assertEquals(JupyterServerFinished, failed.state)
    assertContains(assertFailsWith<JupyterManagedServerExited> { failed.await() }.message!!, "Invalid Python SDK nope")
    // The failing start never launches a script, so four names are logged: a, x, a, b.
    assertEquals(listOf("a", "x", "a", "b"), runs.readLines())
  }

  @Test
  fun `the RUN_CONF kind runs the server through the run-configuration service, once`() {
    // Selects the run-configuration server kind for this test only; it is cleared in finally.
    System.setProperty("jupyter.managed.server.kind", "RUN_CONF")
    try {
      val c = config()
      // The sleeping tail keeps the fake alive, so the second start finds a running execution.
      val r = Extended(fake("r", "exec sleep 60").name)
      val execution = start(c, r)
      execution.await()
      // Starting again with the same settings returns the running execution instead of launching
      // another.
      assertSame(execution, start(c, r))
      assertSame(execution, service<JupyterServerServiceViaRunConfigurations>().getCurrentExecution(c))
      assertNull(service<OldJupyterServerServiceImpl>().getCurrentExecution(c))
      runBlocking { JupyterServerService.instance.stopManagedServer(c).join() }
      TestHost.waitUntil("the end") { execution.state == JupyterServerFinished }
    } finally {
      System.clearProperty("jupyter.managed.server.kind")
    }
  }
}
