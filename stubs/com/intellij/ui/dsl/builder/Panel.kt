// Stand-in for the host IDE: the form-building DSL, as plain Swing rows.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also {
  it.layout = BoxLayout(it, BoxLayout.Y_AXIS)
  Panel(it).init()
}

class Panel(private val dialogPanel: DialogPanel) {
  fun row(init: Row.() -> Unit): Row = Row(dialogPanel).also { it.init(); dialogPanel.add(it.component) }
}

class Row(private val dialogPanel: DialogPanel) {
  val component = JPanel(FlowLayout(FlowLayout.LEFT))
  private fun <T : JComponent> cell(c: T) = Cell(c, dialogPanel).also { component.add(c) }
  fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  fun textField(): Cell<JTextField> = cell(JTextField(20)).also { dialogPanel.textFields += it.component }
}

class Cell<T : JComponent>(val component: T, internal val dialogPanel: DialogPanel) {
  private var validator: (ValidationInfoBuilder.(T) -> ValidationInfo?)? = null
  /**
   * Formatting, grouping and focus hints are ignored here and only return the cell.
   */
  fun bold() = this
  fun widthGroup(group: String) = this
  fun focused() = this
  fun resizableColumn() = this
  /**
   * The check runs only when the dialog is confirmed in showAndGet, not on each edit as in the
   * IDE's form DSL.
   */
  fun validationOnInput(callback: ValidationInfoBuilder.(T) -> ValidationInfo?) = apply {
    validator = callback
    dialogPanel.validators += ::validate
  }
  fun validate(): ValidationInfo? = validator?.invoke(ValidationInfoBuilder(), component)
}

class ValidationInfoBuilder {
  fun error(message: String) = ValidationInfo(message)
}

fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> = apply {
  component.text = prop.get()
  dialogPanel.applyCallbacks += { prop.set(component.text) }
}
