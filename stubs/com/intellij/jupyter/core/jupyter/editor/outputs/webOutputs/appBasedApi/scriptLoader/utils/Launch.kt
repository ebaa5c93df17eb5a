// Stand-in for the notebook core: starts coroutines in the application's scope.
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job = NotebookDisposable.forApp.launch(Dispatchers.IO, block = block)

fun launchEdt(block: suspend CoroutineScope.() -> Unit): Job = NotebookDisposable.forApp.launch(Dispatchers.EDT, block = block)
