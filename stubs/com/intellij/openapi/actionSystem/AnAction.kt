// Stand-in for the host IDE: actions, their events, toolbars and data keys.
package com.intellij.openapi.actionSystem

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.IdeView
import com.intellij.ide.PasteProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JPanel

enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
  open fun update(e: AnActionEvent) {}
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  /**
   * Both arguments are ignored and nothing is registered, whereas the platform binds the shortcut
   * set to the action on the given component.
   */
  fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?) {}
}

class Presentation {
  var isEnabled = true
  /**
   * Only the enabled flag is set; the platform's Presentation also changes visibility, which this
   * stub does not track.
   */
  fun setEnabledAndVisible(enabled: Boolean) { isEnabled = enabled }
}

class AnActionEvent(val project: Project?, val dataContext: DataContext = DataContext { null }, val presentation: Presentation = Presentation()) {
  fun <T : Any> getData(key: DataKey<T>): T? = key.getData(dataContext)
}

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?
  override fun toString() = name
}

fun interface DataContext {
  fun getData(dataId: String): Any?
  operator fun <T> get(key: DataKey<T>): T? = key.getData(this)
}

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
}

/** Collects what a component offers through a DataSink and serves it as a DataContext. */
class DataSinkMap : DataSink, DataContext {
  private val values = ConcurrentHashMap<String, Any>()
  override fun <T : Any> set(key: DataKey<T>, data: T?) { if (data != null) values[key.name] = data }
  override fun getData(dataId: String): Any? = values[dataId]
}

object CommonDataKeys {
  val PROJECT = DataKey<Project>("project")
  val VIRTUAL_FILE = DataKey<VirtualFile>("virtualFile")
  val VIRTUAL_FILE_ARRAY = DataKey<Array<VirtualFile>>("virtualFileArray")
  val NAVIGATABLE = DataKey<Any>("Navigatable")
  val NAVIGATABLE_ARRAY = DataKey<Array<Any>>("NavigatableArray")
}

object PlatformDataKeys {
  val VIRTUAL_FILE = CommonDataKeys.VIRTUAL_FILE
  val VIRTUAL_FILE_ARRAY = CommonDataKeys.VIRTUAL_FILE_ARRAY
  val DELETE_ELEMENT_PROVIDER = DataKey<DeleteProvider>("deleteElementProvider")
  val COPY_PROVIDER = DataKey<CopyProvider>("copyProvider")
  val CUT_PROVIDER = DataKey<CutProvider>("cutProvider")
  val PASTE_PROVIDER = DataKey<PasteProvider>("pasteProvider")
}

object LangDataKeys {
  val VIRTUAL_FILE = CommonDataKeys.VIRTUAL_FILE
  val IDE_VIEW = DataKey<IdeView>("IDEView")
}

interface ShortcutSet

class CustomShortcutSet(keystrokes: List<String>) : ShortcutSet {
  companion object {
    fun fromString(vararg keystrokes: String) = CustomShortcutSet(keystrokes.toList())
  }
}

class DefaultActionGroup {
  val childActions = ArrayList<AnAction>()
  fun addAll(actions: Collection<AnAction>) { childActions += actions }
}

class ActionToolbar(actions: List<AnAction>) {
  var targetComponent: JComponent? = null
  /**
   * The component is an empty panel with none of the actions, unlike the platform's toolbar, which
   * shows a button for each action.
   */
  val component: JComponent = JPanel()
}

class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()
  fun registerAction(id: String, action: AnAction) { actions[id] = action }
  fun getAction(id: String): AnAction? = actions[id]
  fun createActionToolbar(place: String, group: DefaultActionGroup, horizontal: Boolean) = ActionToolbar(group.childActions.toList())

  companion object {
    private val instance = ActionManager()
    fun getInstance() = instance
  }
}
