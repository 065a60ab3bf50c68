/*
 * Stand-in for Android's document storage (the system folder picker's provider), which
 * Robolectric does not have: a DocumentsProvider over one folder of this machine, [root]. The
 * tests and the start command register it with Robolectric under [AUTHORITY]; [tree] is the URI
 * the folder picker hands back for it. Document ids are "root" for the folder and "root/" and a
 * path below it for what it holds. It speaks the documents contract (DocumentsContract's URIs,
 * columns and createDocument call) as a plain ContentProvider, because Robolectric's content
 * resolver queries in the pre-O form that DocumentsProvider refuses.
 */
package fold.standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

class FolderDocumentsProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "fold.standin.documents"
        /** The folder served. */
        @Volatile var root: File = File(System.getProperty("fold.documents.dir", "target/documents"))

        /** The tree URI of the whole folder, as the folder picker returns it. */
        val tree: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")

        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED)
    }

    override fun onCreate() = true

    private fun file(id: String): File = if (id == "root") root else File(root, id.removePrefix("root/")).also {
        if (!id.startsWith("root/") || !it.canonicalPath.startsWith(root.canonicalPath + File.separator)) throw FileNotFoundException(id)
    }

    private fun idOf(f: File) = "root/" + f.relativeTo(root).path

    /** The document a URI names: its document id, or the tree's own for a bare tree URI. */
    private fun docId(uri: Uri): String =
        if (uri.pathSegments.contains("document")) DocumentsContract.getDocumentId(uri) else DocumentsContract.getTreeDocumentId(uri)

    private fun row(c: MatrixCursor, id: String) {
        val f = file(id)
        if (!f.exists()) throw FileNotFoundException(id)
        val mime = if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
        val flags = if (f.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE
        c.newRow().add(id).add(f.name).add(f.length()).add(mime).add(flags).add(f.lastModified())
    }

    /** A document's row, or its children's rows for a .../children URI. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(COLUMNS).apply {
            val id = docId(uri)
            if (uri.lastPathSegment == "children") file(id).listFiles()?.sortedBy { it.name }?.forEach { row(this, idOf(it)) }
            else row(this, id)
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(docId(uri)), ParcelFileDescriptor.parseMode(mode))

    /** DocumentsContract.createDocument: a new file in the parent folder, a taken name numbered. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument" || extras == null) return super.call(method, arg, extras)
        @Suppress("DEPRECATION") val parent = extras.getParcelable<Uri>(DocumentsContract.EXTRA_URI) ?: return null
        val dir = file(docId(parent))
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME) ?: "Untitled"
        var f = File(dir, name)
        var n = 1
        while (f.exists()) f = File(dir, "${name.substringBeforeLast('.')} (${n++})" + (if ('.' in name) "." + name.substringAfterLast('.') else ""))
        if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) f.mkdirs() else f.createNewFile()
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, idOf(f))) }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
