/*
 * Reports, as a usage-statistics counter event, the parameters of the Python interpreter that a
 * Jupyter session was started with. The companion registers one event in a group at version 1 and
 * exposes the call that logs it, while getGroup hands that same group to the statistics framework.
 */
package com.intellij.jupyter.py.stat

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.statistics.EXECUTION_TYPE
import com.jetbrains.python.statistics.INTERPRETER_TYPE
import com.jetbrains.python.statistics.PYTHON_IMPLEMENTATION
import com.jetbrains.python.statistics.PYTHON_VERSION
import com.jetbrains.python.statistics.getPythonSpecificInfo

internal class JupyterPyFeaturesCollector : CounterUsagesCollector() {
  companion object {
    private val GROUP: EventLogGroup = EventLogGroup("jupyter.py.features", 1)
    /**
     * The event declares the language plus the Python version, implementation, execution type and
     * interpreter type fields, and the values logged for them come from getPythonSpecificInfo.
     */
    private val sdkUsed: VarargEventId = GROUP.registerVarargEvent("jupyter.py.started.with.sdk",
                                                    "SDK parameters of interpreter with which Jupyter was started.",
                                                    EventFields.Language,
                                                    PYTHON_VERSION,
                                                    PYTHON_IMPLEMENTATION,
                                                    EXECUTION_TYPE,
                                                    INTERPRETER_TYPE)

    fun sdkIsUsedForJupyter(pythonSdk: Sdk?) {
      // A null or non-Python SDK is dropped without logging, so getPythonSpecificInfo only ever
      // runs on a Python SDK.
      if (pythonSdk == null || !PythonSdkUtil.isPythonSdk(pythonSdk)) return
      sdkUsed.log(pythonSdk.getPythonSpecificInfo())
    }
  }

  override fun getGroup(): EventLogGroup = GROUP
}
