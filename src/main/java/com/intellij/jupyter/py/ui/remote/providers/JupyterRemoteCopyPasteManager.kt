/*
 * Holds the remote Jupyter nodes most recently copied and keeps them in step with the IDE
 * clipboard. Assigning a non-null collection removes the newest clipboard entry. A clipboard
 * listener sets the collection back to null whenever new content arrives whose string flavor is
 * not the empty string, so copying anything else drops the remote selection.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.ide.CopyPasteManagerEx
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.ide.CopyPasteManager

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.UnsupportedFlavorException

@Service
internal class JupyterRemoteCopyPasteManager : Disposable {

    companion object {
        private const val EMPTY_STRING = ""

        @JvmStatic
        fun getInstance(): JupyterRemoteCopyPasteManager = service()
    }

    var remoteItems: Collection<JupyterRemoteNode>? = null
        set(value) {
            field = value
            // Clearing the items leaves the clipboard alone; only a real selection evicts an
            // entry.
            if (value == null) {
                return
            }
            val copyPasteManager = CopyPasteManagerEx.getInstanceEx()
            val allTransferables = copyPasteManager.allContents
            // With an empty clipboard history there is nothing to remove.
            val contents = allTransferables.firstOrNull() ?: return
            copyPasteManager.removeContent(contents)
        }

    init {
        // The service is the parent disposable, so the listener is removed together with the
        // service.
        CopyPasteManager.getInstance().addContentChangedListener(
            { oldTransferable, newTransferable ->
                try {
                    // A null new transferable also compares unequal to the empty string and clears
                    // the items, while content with no string flavor throws and leaves them as
                    // they are.
                    if (newTransferable?.getTransferData(DataFlavor.stringFlavor) != EMPTY_STRING) {
                        remoteItems = null
                    }
                } catch (e: UnsupportedFlavorException) {
                    // ignore
                }
            },
            this
        )
    }

    override fun dispose() = Unit
}
