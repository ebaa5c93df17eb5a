// Stand-in for the host IDE: console output filters.
package com.intellij.execution.filters

interface Filter
