// Stand-in for the host IDE: editor highlighters (nothing is highlighted).
package com.intellij.openapi.editor.highlighter

open class EditorHighlighter
