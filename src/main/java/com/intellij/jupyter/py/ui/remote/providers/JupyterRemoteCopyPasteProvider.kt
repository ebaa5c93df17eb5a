/*
 * Copy, cut, paste and delete for remote Jupyter nodes in the Project view, plus the strategies
 * that transfer files between servers and to local disk. Copy and cut only record the selected
 * nodes in JupyterRemoteCopyPasteManager and set a shared cut flag. Paste then uploads clipboard
 * files, moves cut items, or copies kept items, always into the directory given by the first
 * selected node. Transfers go through each path's contents API and recurse into directories. Name
 * clashes are put to a FileExistsHandler, and I/O failures inside a transfer surface as
 * IncorrectOperationException.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.PasteProvider
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.ContentsApiModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.DirectoryModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.getFileNode
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.remote.vfs.getFileContentsApi
import com.intellij.jupyter.py.ui.remote.JupyterRemoteCompositeNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteLoadingNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNodeAsyncChildrenLoader
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.file.PsiDirectoryFactory
import com.intellij.util.IncorrectOperationException
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.IOException

class JupyterRemoteCopyPasteProvider : CopyProvider, CutProvider, PasteProvider {
    /**
     * Copy and cut share keep, and differ only in the flag they set.
     */
    override fun performCopy(dataContext: DataContext) = keep(dataContext, false)

    override fun isCopyEnabled(dataContext: DataContext) = selected(dataContext).isNotEmpty()

    override fun isCopyVisible(dataContext: DataContext) = true

    override fun performCut(dataContext: DataContext) = keep(dataContext, true)

    /**
     * Cut needs a selection that contains no server-root (authority) node, while copy allows such
     * nodes.
     */
    override fun isCutEnabled(dataContext: DataContext) = selected(dataContext).let { it.isNotEmpty() && it.none { node -> node.remotePath.isAuthority } }

    override fun isCutVisible(dataContext: DataContext) = true

    override fun performPaste(dataContext: DataContext) {
        // Only the first selected node decides where pasting goes.
        val node = selected(dataContext).firstOrNull() ?: return
        val target = targetDirectory(node) ?: return
        val project = node.project
        val manager = JupyterRemoteCopyPasteManager.getInstance()
        val items = manager.remoteItems
        when {
            // With no kept remote items, the clipboard's local files are uploaded. Each file
            // becomes a PSI directory or PSI file, and files that the local VFS or PSI cannot find
            // are dropped.
            items == null -> MultipleLocalFilesToRemoteDirCommand(project, localFiles().mapNotNull { file ->
                LocalFileSystem.getInstance().findFileByIoFile(file)?.let {
                    if (it.isDirectory) PsiDirectoryFactory.getInstance(project).createDirectory(it) else PsiManager.getInstance(project).findFile(it)
                }
            }, target).run()
            isCut -> {
                // Clearing the items first makes a cut paste happen once. A second paste then
                // falls back to the clipboard's local files.
                manager.remoteItems = null
                // Items that already sit in the target are left out, so moving into their own
                // directory does nothing.
                MultipleRemoteFilesToRemoteDirMoveCommand(project, items.filter { it.remotePath.parent != target }, target).run()
            }
            else -> {
                // An item pasted into its own directory is copied under a name the user gives, or not at all.
                val newNames = HashMap<JupyterRemotePath, String>()
                val toCopy = items.filter { item ->
                    item.remotePath.parent != target || askNewName(project, item.remotePath)?.also { newNames[item.remotePath] = it } != null
                }
                MultipleRemoteFilesToRemoteDirCopyCommand(project, toCopy, target, newNames).run()
            }
        }
    }

    /**
     * Paste needs a target from the first selected node and either kept remote items or local
     * files on the clipboard.
     */
    override fun isPastePossible(dataContext: DataContext) = selected(dataContext).firstOrNull()?.let(::targetDirectory) != null &&
                                                             (JupyterRemoteCopyPasteManager.getInstance().remoteItems != null || localFiles().isNotEmpty())

    override fun isPasteEnabled(dataContext: DataContext) = isPastePossible(dataContext)

    /**
     * Only remote nodes in the navigatable array count, and a missing array gives an empty list.
     */
    private fun selected(dataContext: DataContext) = dataContext[CommonDataKeys.NAVIGATABLE_ARRAY]?.filterIsInstance<JupyterRemoteNode>().orEmpty()

    /**
     * A directory node is itself the target, and any other node gives its parent. A null parent
     * makes paste a no-op.
     */
    private fun targetDirectory(node: JupyterRemoteNode) = if (node is JupyterRemoteCompositeNode) node.remotePath else node.remotePath.parent

    private fun keep(dataContext: DataContext, cut: Boolean) {
        // The empty string tells the manager that the clipboard holds remote items; setting them drops that entry again.
        CopyPasteManager.getInstance().setContents(StringSelection(""))
        // The selection is captured as it is now, and a later paste uses this list.
        JupyterRemoteCopyPasteManager.getInstance().remoteItems = selected(dataContext)
        isCut = cut
    }

    /**
     * Only contents that offer the Java file list flavor count, and non-File elements of that list
     * are dropped.
     */
    private fun localFiles(): List<File> = CopyPasteManager.getInstance().getContents()
        ?.takeIf { it.isDataFlavorSupported(DataFlavor.javaFileListFlavor) }
        ?.let { it.getTransferData(DataFlavor.javaFileListFlavor) as List<*> }?.filterIsInstance<File>().orEmpty()

    private fun askNewName(project: Project, path: JupyterRemotePath): String? {
        // parent!! holds here because askNewName is called only for items whose parent equals the
        // non-null paste target.
        val dialog = AskNewNameDialog(project, path.nameOrAuthority, path.fullPath, path.parent!!.fullPath)
        // A blank name or the current name counts as a refusal. Example: for a.ipynb, answering
        // "a.ipynb" returns null.
        return if (dialog.showAndGet()) dialog.model.newName.takeIf { it.isNotBlank() && it != path.nameOrAuthority } else null
    }

    companion object {
        /**
         * The flag lives in the companion, so the last copy or cut from any instance decides
         * whether the next remote paste moves or copies.
         */
        @Volatile
        private var isCut = false
    }
}

/** The Project view's paste on a project directory: downloads the kept remote items there. */
class JupyterRemoteToLocalPasteProvider : PasteProvider {
    override fun performPaste(dataContext: DataContext) {
        // Nothing happens without kept remote items, without a chosen directory, or without a
        // project in the context.
        val items = JupyterRemoteCopyPasteManager.getInstance().remoteItems ?: return
        val directory = dataContext[LangDataKeys.IDE_VIEW]?.getOrChooseDirectory() ?: return
        MultipleRemoteItemsToLocalDirCommand(dataContext[CommonDataKeys.PROJECT] ?: return, items, directory).run()
    }

    /**
     * Needs kept items and at least one directory in the IDE view. The kept items are not cleared
     * here, so they can be downloaded again.
     */
    override fun isPastePossible(dataContext: DataContext) =
        JupyterRemoteCopyPasteManager.getInstance().remoteItems != null && dataContext[LangDataKeys.IDE_VIEW]?.getDirectories().orEmpty().isNotEmpty()

    override fun isPasteEnabled(dataContext: DataContext) = isPastePossible(dataContext)
}

internal class JupyterRemoteDeleteProvider(private val project: Project, selection: Collection<AbstractTreeNode<*>>) : DeleteProvider {
    /**
     * Loading placeholders are never deleted, and the paths are fixed when the provider is
     * constructed.
     */
    private val paths = selection.filterIsInstance<JupyterRemoteNode>().filter { it !is JupyterRemoteLoadingNode }.map { it.remotePath }

    override fun canDeleteElement(dataContext: DataContext) = paths.isNotEmpty()

    override fun deleteElement(dataContext: DataContext) {
        val title = JupyterRemoteBundle.message("Jupyter.remote.delete.title")
        val message = JupyterRemoteBundle.message("Jupyter.remote.delete.message", paths.joinToString { it.fullPath })
        // Any answer but Yes ends the action before any request is sent.
        if (Messages.showYesNoDialog(project, message, title, Messages.getQuestionIcon()) != Messages.YES) return
        val settings = JupyterConnectionParametersSettings.getInstance(project)
        val loader = JupyterRemoteNodeAsyncChildrenLoader.getInstance(project)
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, title) {
            override fun run(indicator: ProgressIndicator) {
                for (path in paths) {
                    try {
                        // A server node stands for the connection itself.
                        if (path.isAuthority) settings.getConnectionSettingsForAuthority(path.authority)?.let(settings::removeRemoteServer)
                        else path.api().delete(path.jupyterPath)
                    }
                    catch (e: IOException) {
                        // Each failure gets its own dialog on the EDT, and the loop goes on with
                        // the next path.
                        invokeLater { Messages.showErrorDialog(project, e.message, title) }
                    }
                }
                // Each distinct parent is invalidated once, after all deletions, so its listing is
                // loaded again. Paths with a null parent are skipped.
                paths.mapNotNullTo(LinkedHashSet()) { it.parent }.forEach(loader::invalidatePath)
            }
        })
    }
}

internal class MultipleRemoteFilesToRemoteDirCopyCommand(
    project: Project, items: Collection<JupyterRemoteNode>, target: JupyterRemotePath, newNames: Map<JupyterRemotePath, String>,
) : MultipleRemoteFilesToRemoteDirCommandBase(project, items, target) {
    override val taskTitle = JupyterRemoteBundle.message("Jupyter.remote.copying.multiple", target.nameOrAuthority)
    /**
     * The names chosen when pasting into the same directory reach the strategy through newNames.
     */
    override val strategy: RemoteToRemoteCopyStrategyBase = RemoteToRemoteCopyStrategy(this, newNames)
}

internal class MultipleRemoteFilesToRemoteDirMoveCommand(project: Project, items: Collection<JupyterRemoteNode>, target: JupyterRemotePath) :
    MultipleRemoteFilesToRemoteDirCommandBase(project, items, target) {
    override val taskTitle = JupyterRemoteBundle.message("Jupyter.remote.moving.multiple", target.nameOrAuthority)
    override val strategy: RemoteToRemoteCopyStrategyBase = RemoteToRemoteMoveStrategy(this)
}

internal abstract class RemoteToRemoteCopyStrategyBase(
    private val fileExistsHandler: FileExistsHandler, private val newNames: Map<JupyterRemotePath, String>,
) {
    fun copyFile(source: JupyterRemotePath, newName: String, targetDir: JupyterRemotePath) = place(source, newName, targetDir, ::transferFile)

    fun copyDirectory(source: JupyterRemotePath, newName: String, targetDir: JupyterRemotePath) = place(source, newName, targetDir, ::transferDirectory)

    private fun place(source: JupyterRemotePath, newName: String, targetDir: JupyterRemotePath, transfer: (JupyterRemotePath, JupyterRemotePath) -> Unit) {
        // A name chosen in the paste dialog overrides the given name. Only top-level items have
        // entries, so nested children keep their own names.
        val name = newNames[source] ?: newName
        // Placing a directory into itself or below itself is skipped, and so is any name that the
        // handler declines.
        if (source.isParentForOrEqual(targetDir) || !fileExistsHandler.canProceedWithRemoteFile(targetDir, name)) return
        try {
            transfer(source, targetDir.resolve(name))
        }
        catch (e: IOException) {
            // The paste command reports this one in an error dialog.
            throw IncorrectOperationException(e.message ?: e.toString())
        }
    }

    protected abstract fun transferFile(source: JupyterRemotePath, target: JupyterRemotePath)

    protected abstract fun transferDirectory(source: JupyterRemotePath, target: JupyterRemotePath)
}

internal open class RemoteToRemoteCopyStrategy(fileExistsHandler: FileExistsHandler, newNames: Map<JupyterRemotePath, String> = emptyMap()) :
    RemoteToRemoteCopyStrategyBase(fileExistsHandler, newNames) {
    override fun transferFile(source: JupyterRemotePath, target: JupyterRemotePath) {
        // The whole file is read into memory. Notebook bytes are decoded as UTF-8 by
        // String(bytes).
        val bytes = source.api().readFile(source.jupyterPath)
        // A notebook goes up as a notebook.
        if (target.jupyterPath.endsWith(".ipynb")) target.api().writeNotebook(target.jupyterPath, String(bytes))
        else target.api().fileWriter(target.jupyterPath).use { it.write(bytes) }
    }

    override fun transferDirectory(source: JupyterRemotePath, target: JupyterRemotePath) {
        // Each child goes through copyDirectory or copyFile, and so through place, which asks the
        // handler about every child name.
        val children = source.children()
        createRemoteDirectory(target)
        for (child in children) {
            if (child is DirectoryModel) copyDirectory(source.resolve(child.name), child.name, target)
            else copyFile(source.resolve(child.name), child.name, target)
        }
    }
}

internal class RemoteToRemoteMoveStrategy(fileExistsHandler: FileExistsHandler) : RemoteToRemoteCopyStrategy(fileExistsHandler) {
    /**
     * A file move always reports that its copy succeeded, so across servers the source file is
     * deleted afterwards.
     */
    override fun transferFile(source: JupyterRemotePath, target: JupyterRemotePath) = move(source, target) {
        super.transferFile(source, target)
        true
    }

    override fun transferDirectory(source: JupyterRemotePath, target: JupyterRemotePath) = move(source, target) {
        super.transferDirectory(source, target)
        // Children the user chose to skip stay where they were, and so does their directory.
        source.children().isEmpty()
    }

    private fun move(source: JupyterRemotePath, target: JupyterRemotePath, copy: () -> Boolean) {
        val api = source.api()
        // On one server the entry is renamed in place. Across servers it is copied, and the source
        // is deleted only when copy returns true.
        if (source.authority == target.authority) {
            // The target exists only when the user agreed to overwrite it.
            runCatching { api.delete(target.jupyterPath) }
            api.rename(source.jupyterPath, target.jupyterPath)
        }
        else if (copy()) api.delete(source.jupyterPath)
    }
}

internal class RemoteToLocalCopyStrategy(private val fileExistsHandler: FileExistsHandler) {
    /**
     * An existing local file is overwritten only if the handler agrees, and a new file is written
     * without asking.
     */
    fun copyFile(source: JupyterRemotePath, newName: String, localDir: File) {
        val target = File(localDir, newName)
        if (target.exists() && !fileExistsHandler.shouldOverwriteExistingFile(localDir.path, newName)) return
        target.writeBytes(source.api().readFile(source.jupyterPath))
    }

    fun copyDirectory(source: JupyterRemotePath, newName: String, localDir: File) {
        // mkdirs also accepts an existing directory, so children merge into it and each file
        // conflict goes to the handler.
        val dir = File(localDir, newName).apply { mkdirs() }
        for (child in source.children()) {
            if (child is DirectoryModel) copyDirectory(source.resolve(child.name), child.name, dir)
            else copyFile(source.resolve(child.name), child.name, dir)
        }
    }
}

/**
 * Throws IOException when no server is connected for the path's authority, through api().
 */
internal fun createRemoteDirectory(path: JupyterRemotePath) = path.api().createDirectory(path.jupyterPath)

private fun JupyterRemotePath.api() = getFileContentsApi() ?: throw IOException("No Jupyter server is connected for $authority")

/**
 * A path that is not a directory throws IOException, and a directory with no content list gives an
 * empty collection.
 */
private fun JupyterRemotePath.children(): Collection<ContentsApiModel> =
    (api().getFileNode(jupyterPath, content = true) as? DirectoryModel ?: throw IOException("$fullPath is not a directory")).content.orEmpty()

internal object JupyterRemoteCopyPasteLog {
    val LOG = Logger.getInstance(JupyterRemoteCopyPasteLog::class.java)
}

internal enum class RemoteFileExistsCheckResult { YES, NO, UNKNOWN }
