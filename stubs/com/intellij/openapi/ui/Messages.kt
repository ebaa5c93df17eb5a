// Stand-in for the host IDE: dialogs, answered headlessly (standard input by default).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.io.BufferedReader
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

fun interface DialogAnswerer {
  fun answer(title: String, message: String, options: List<String>): String?
}

object HeadlessDialogs {
  /** The one reader of standard input; whoever else reads commands from it should share this one. */
  val input: BufferedReader by lazy { System.`in`.bufferedReader() }
  @Volatile var answerer = DialogAnswerer { _, _, _ -> synchronized(input) { input.readLine() } }

  fun ask(title: String, message: String, options: List<String>): String? {
    println("[dialog] $title: $message" + if (options.isEmpty()) "" else " [${options.joinToString("/")}]")
    return answerer.answer(title, message, options)
  }

  /** The chosen option's index: the answer is the option's text or its index; -1 when none. */
  internal fun choose(title: String, message: String, options: List<String>): Int {
    val answer = ask(title, message, options)?.trim() ?: return -1
    return options.indexOf(answer).takeIf { it >= 0 } ?: answer.toIntOrNull()?.takeIf { it in options.indices } ?: -1
  }
}

open class DialogPanel : JPanel() {
  val applyCallbacks: MutableList<() -> Unit> = ArrayList()
  val validators: MutableList<() -> ValidationInfo?> = ArrayList()
  val textFields: MutableList<JTextField> = ArrayList()
  fun apply() = applyCallbacks.forEach { it() }
}

abstract class DialogWrapper(project: Project?, canBeParent: Boolean) {
  var title: String? = null
  private var center: JComponent? = null
  protected fun init() { center = createCenterPanel() }
  protected abstract fun createCenterPanel(): JComponent?

  /** An answer other than OK or Cancel is typed into the dialog's first text field, then the dialog is validated. */
  fun showAndGet(): Boolean {
    val panel = center as? DialogPanel
    val field = panel?.textFields?.firstOrNull()
    while (true) {
      val answer = HeadlessDialogs.ask(title.orEmpty(), field?.let { "[${it.text}]" }.orEmpty(), listOf("OK", "Cancel"))?.trim()
      if (answer == null || answer == "Cancel") return false
      if (answer != "OK" && field != null) field.text = answer
      val error = panel?.validators?.firstNotNullOfOrNull { it() }
      if (error == null) return true.also { panel?.apply() }
      println("[dialog] error: ${error.message}")
    }
  }
}

class ValidationInfo(val message: String, val component: JComponent? = null)

interface InputValidator {
  fun checkInput(inputString: String?): Boolean = true
}

interface InputValidatorEx : InputValidator {
  fun getErrorText(inputString: String): String?
  override fun checkInput(inputString: String?) = inputString != null && getErrorText(inputString) == null
}

object Messages {
  const val YES = 0
  const val NO = 1

  fun getQuestionIcon(): Icon = ImageIcon()

  fun showErrorDialog(project: Project?, message: String?, title: String) = println("[dialog] $title: $message")

  fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int =
    HeadlessDialogs.choose(title, message, options.toList())

  fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int =
    if (HeadlessDialogs.choose(title, message, listOf("Yes", "No")) == 0) YES else NO

  /** Asks until the validator accepts the answer (each rejection prints its error text); an empty answer takes [initialValue]; null when cancelled. */
  fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?,
                      validator: InputValidator?, selection: Any?, comment: String?): String? {
    while (true) {
      val answer = HeadlessDialogs.ask(title, listOfNotNull(message, comment, initialValue?.let { "[$it]" }).joinToString("\n"), emptyList())
        ?.ifEmpty { initialValue.orEmpty() } ?: return null
      val error = (validator as? InputValidatorEx)?.getErrorText(answer) ?: if (validator?.checkInput(answer) == false) "invalid input" else null
      if (error == null) return answer
      println("[dialog] error: $error")
    }
  }
}

class OnePixelDivider {
  companion object {
    val BACKGROUND: Color = Color.GRAY
  }
}

open class SimpleToolWindowPanel(vertical: Boolean) : JPanel(BorderLayout())
