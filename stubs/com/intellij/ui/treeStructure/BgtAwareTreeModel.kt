// Stand-in for the host IDE: marks tree models that load in the background.
package com.intellij.ui.treeStructure

interface BgtAwareTreeModel
