// Stand-in for the host IDE: the application, the UI thread, read/write actions and the host's start.
package com.intellij.openapi.application

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.util.messages.Topic
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import org.w3c.dom.Element

class Application : ComponentManager(null) {
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "pooled").apply { isDaemon = true } }

  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  /**
   * The modality state is ignored here and the runnable is queued at once, unlike IntelliJ, which
   * holds it back until that modality allows it to run.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) return runnable.run()
    try {
      SwingUtilities.invokeAndWait(runnable)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * No write lock is taken here; the action only runs on the UI thread, while IntelliJ runs it
   * under the application write lock.
   */
  fun runWriteAction(action: Runnable) = invokeAndWait(action)

  fun assertWriteIntentLockAcquired() {
    check(isDispatchThread) { "Write-intent lock is held only on the UI thread" }
  }

  fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)
}

object ApplicationManager {
  private val instance by lazy { Application() }

  fun getApplication(): Application = instance
}

val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

class ModalityState private constructor() {
  companion object {
    private val NON_MODAL = ModalityState()
    fun defaultModalityState() = NON_MODAL
  }
}

fun invokeLater(action: () -> Unit) = ApplicationManager.getApplication().invokeLater(action)

fun <T> invokeAndWaitIfNeeded(action: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}

fun <T> runWriteAction(action: () -> T): T = invokeAndWaitIfNeeded(action)

suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }

/**
 * The action runs on the calling thread with no lock at all, unlike IntelliJ, which first takes
 * the write-intent lock.
 */
fun <T> writeIntentReadAction(action: () -> T): T = action()

/** The stand-in host: reads the plug-in descriptor once and opens project folders. */
object HostApplication {
  private var descriptor: Element? = null

  @Synchronized
  fun start() {
    if (descriptor != null) return
    val url = HostApplication::class.java.classLoader.getResource("META-INF/plugin.xml") ?: error("META-INF/plugin.xml not found")
    val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    descriptor = root
    for (extensions in root.children("extensions")) {
      val ns = extensions.getAttribute("defaultExtensionNs")
      for (ext in extensions.children()) {
        val cls = listOf("implementation", "implementationClass", "serviceImplementation").map { ext.getAttribute(it) }.first { it.isNotEmpty() }
        Extensions.register("$ns.${ext.tagName}", cls)
      }
    }
    for (action in root.children("actions").flatMap { it.children("action") }) {
      ActionManager.getInstance().registerAction(action.getAttribute("id"), Extensions.create(action.getAttribute("class"), null) as AnAction)
    }
    subscribeListeners(ApplicationManager.getApplication(), "applicationListeners", null)
  }

  fun openProject(dir: Path): Project {
    start()
    val path = dir.toAbsolutePath().normalize()
    val project = Project(path.fileName.toString(), path.toString())
    val module = ModuleManager.getInstance(project).newModule(project.name, "PYTHON_MODULE")
    ModuleRootManager.getInstance(module).modifiableModel.apply { addContentEntry("file://$path") }.commit()
    subscribeListeners(project, "projectListeners", project)
    ProjectManager.opened(project)
    return project
  }

  @Suppress("UNCHECKED_CAST")
  private fun subscribeListeners(container: ComponentManager, tag: String, project: Project?) {
    val connection = container.messageBus.connect(container)
    for (listener in descriptor!!.children(tag).flatMap { it.children("listener") }) {
      val topicClass = Class.forName(listener.getAttribute("topic")) as Class<Any>
      connection.subscribe(Topic(topicClass.name, topicClass), Extensions.create(listener.getAttribute("class"), project))
    }
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}
