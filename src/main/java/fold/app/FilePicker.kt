/*
 * Lets the user pick files from one remembered document-tree folder instead of opening the system
 * picker each time. rememberFolder takes a persistable grant and stores the tree URI in Prefs.
 * folder and writableFolder read that URI back, but return it only while a matching persisted
 * grant still exists. show calls folder: with no usable folder it offers only a choose-folder
 * dialog; otherwise it calls list to query the folder's direct children and builds a dialog whose
 * rows hand the chosen Entry to onPick. Choosing a folder and the system picker are both left to
 * callbacks supplied by the caller.
 */
package fold.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Fold's own file picker. Fold asks for ONE folder it can see, remembers it,
 * and lists the matching files directly from the provider. The system picker
 * stays available behind a "BROWSE…" button for anyone who prefers it.
 */
object FilePicker {

    /**
     * One matching file: its display name, a document URI built under the tree grant so it opens
     * with that grant, and its size in bytes (0 when the provider reports none).
     */
    class Entry(val name: String, val uri: Uri, val size: Long)

    /**
     * Rereads the stored folder on each call and returns it only while a persisted read grant for
     * exactly that URI exists, so a revoked grant yields null and show falls back to asking for a
     * folder.
     */
    fun folder(ctx: Context): Uri? {
        val s = Prefs(ctx).folder ?: return null
        val uri = Uri.parse(s)
        return if (uri != null && ctx.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }) uri else null
    }

    /**
     * Same check as folder, but write permission is also required; a folder kept with read access
     * only returns null here while folder still returns it.
     */
    fun writableFolder(ctx: Context): Uri? {
        val s = Prefs(ctx).folder ?: return null
        val uri = Uri.parse(s)
        return if (uri != null && ctx.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission && it.isWritePermission }) uri else null
    }

    fun rememberFolder(ctx: Context, uri: Uri) {
        // Keep the grant across reboots and ask to WRITE into the folder too.
        // A picker that only offers read keeps read only.
        try {
            ctx.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (_: Throwable) {
            try {
                ctx.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Throwable) {}
        }
        // The URI is stored even if both requests failed; folder then returns null because no
        // persisted grant matches, so the user is asked again.
        Prefs(ctx).folder = uri.toString()
    }

    /**
     * Result of list: the matching files, the names of everything else (folders with a trailing
     * slash), and an error text or null.
     */
    class Listing(val matches: List<Entry>, val others: List<String>, val error: String?)

    /** The folder's matching files plus a list of everything else
     *  (so an empty result can say exactly what IS there). */
    fun list(ctx: Context, tree: Uri, extensions: List<String>): Listing {
        val matches = ArrayList<Entry>()
        val others = ArrayList<String>()
        var error: String? = null
        try {
            // Only the tree's top-level children are queried; subfolders are listed by name but
            // never descended into.
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree)
            )
            // No selection or sort order is passed, so every child comes back in provider order; a
            // null cursor is reported as an error rather than as an empty folder.
            ctx.contentResolver.query(
                children,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
                ),
                null, null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    val docId = c.getString(0)
                    // Rows without a display name are skipped entirely and appear in neither list.
                    val name = c.getString(1) ?: continue
                    val size = if (c.isNull(2)) 0L else c.getLong(2)
                    // A missing MIME type becomes an empty string, so the row is treated as a
                    // file, not a folder.
                    val mime = c.getString(3) ?: ""
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        others += "$name/"
                        continue
                    }
                    // A file matches when its lowercased name contains any of the extensions
                    // anywhere, so extensions only match when given in lower case; for example
                    // ".gpx" matches "Trip.GPX".
                    if (extensions.any { name.lowercase().contains(it) }) {
                        matches += Entry(name, DocumentsContract.buildDocumentUriUsingTree(tree, docId), size)
                    } else {
                        others += name
                    }
                }
            } ?: run {
                error = "The folder provider returned nothing"
            }
        } catch (e: Throwable) {
            // Any exception, including one partway through the rows, keeps the rows already
            // collected and records its text as the error.
            error = e.toString()
        }
        /**
         * Only matches are sorted, case-insensitively; others keep provider order.
         */
        matches.sortBy { it.name.lowercase() }
        return Listing(matches, others, error)
    }

    /**
     * Show the file picker.
     *  - [onChooseFolder]: launch the system folder picker to (re)choose the
     *    folder to list.
     *  - [extra], [extra2]: optional extra buttons above the listing.
     *  - [onSystemPicker]: "BROWSE…" button (system file picker fallback).
     */
    fun show(
        act: Activity,
        title: String,
        extensions: List<String>,
        what: String,
        onChooseFolder: () -> Unit,
        onPick: (Entry) -> Unit,
        onPickAll: ((List<Entry>) -> Unit)? = null,
        onSystemPicker: (() -> Unit)? = null,
        extra: Pair<String, () -> Unit>? = null,
        extra2: Pair<String, () -> Unit>? = null
    ) {
        val tree = folder(act)
        // Declared before the buttons so their click handlers can dismiss whichever dialog is
        // assigned below; it stays null until then.
        var dialog: AlertDialog? = null

        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(act, 20), dp(act, 8), dp(act, 20), 0)
        }
        val extraButtons = listOfNotNull(extra, extra2)
        for ((label, action) in extraButtons) {
            root.addView(
                Button(act).apply {
                    text = label
                    textSize = 14f
                    setOnClickListener { dialog?.dismiss(); action() }
                }
            )
        }

        if (tree == null) {
            // First time: ask for the folder once.
            root.addView(
                TextView(act).apply {
                    textSize = 16f
                    text = "Choose the folder on this phone where your $what are " +
                        "(Downloads works well). Fold will remember it and list the files " +
                        "here from now on."
                }
            )
            // With no usable folder, no listing is attempted: the dialog offers only choosing a
            // folder, cancelling and, when a handler is given, BROWSE….
            val builder = AlertDialog.Builder(act)
                .setTitle(title)
                .setView(root)
                .setPositiveButton("CHOOSE FOLDER") { _, _ -> onChooseFolder() }
                .setNegativeButton(R.string.cancel, null)
            if (onSystemPicker != null) {
                builder.setNeutralButton("BROWSE…") { _, _ -> onSystemPicker() }
            }
            dialog = builder.show()
            return
        }

        val listing = list(act, tree, extensions)
        val list = listing.matches
        val folderName = try {
            // Takes the text after the first colon of the tree's last path segment, for example
            // "primary:Music" gives "Music"; "primary:" gives an empty string and shows
            // "Downloads"; a null segment or an exception shows "folder".
            tree.lastPathSegment?.substringAfter(':')?.ifEmpty { "Downloads" } ?: "folder"
        } catch (_: Throwable) { "folder" }

        root.addView(
            TextView(act).apply {
                textSize = 13f
                text = "In $folderName"
                setPadding(0, 0, 0, dp(act, 6))
            }
        )

        if (list.isEmpty()) {
            // An error takes precedence over the others list; with 11 other entries the message
            // shows the first 8 followed by " …".
            val msg = when {
                listing.error != null ->
                    "Fold could not read this folder: ${listing.error}"
                listing.others.isEmpty() ->
                    "This folder looks empty to Fold. If the files are there, try " +
                        "CHANGE FOLDER and pick it again (or BROWSE… to pick the file directly)."
                else ->
                    "No ${extensions.joinToString(" / ")} files here. Fold sees: " +
                        listing.others.take(8).joinToString(", ") +
                        (if (listing.others.size > 8) " …" else "")
            }
            root.addView(
                TextView(act).apply {
                    textSize = 15f
                    text = msg
                }
            )
        }

        val lv = ListView(act)
        lv.adapter = ArrayAdapter(
            act,
            android.R.layout.simple_list_item_1,
            list.map { "${it.name}   ${it.size / 1048576} MB" }
        )
        // The list height is fixed at 45% of the screen height, for example 999 px on a 2220 px
        // tall screen.
        root.addView(lv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (act.resources.displayMetrics.heightPixels * 0.45).toInt()
        ))

        val builder = AlertDialog.Builder(act)
            .setTitle(title)
            .setView(root)
            .setNeutralButton("CHANGE FOLDER") { _, _ -> onChooseFolder() }
            .setNegativeButton(R.string.cancel, null)
        // IMPORT ALL takes the positive slot only when there are matches and a handler; otherwise
        // BROWSE… takes it when given, and with neither the dialog has no positive button.
        if (onPickAll != null && list.isNotEmpty()) {
            builder.setPositiveButton("IMPORT ALL (${list.size})") { _, _ -> onPickAll(list) }
        } else if (onSystemPicker != null) {
            builder.setPositiveButton("BROWSE…") { _, _ -> onSystemPicker() }
        }
        val d = builder.create()
        dialog = d
        // Row i maps to list[i] because the adapter was built from list in the same order; the
        // dialog is dismissed before onPick runs.
        lv.setOnItemClickListener { _, _, i, _ ->
            d.dismiss()
            onPick(list[i])
        }
        d.show()
    }
}

/**
 * Converts dp to pixels, rounding to the nearest pixel: 20 dp at density 2.625 is 52.5, plus 0.5
 * gives 53.
 */
fun dp(ctx: Context, v: Int): Int =
    (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

/**
 * Extension form of the same conversion; the JVM name keeps its bytecode signature from clashing
 * with the top-level dp(Context, Int).
 */
@JvmName("dpOf") fun Context.dp(v: Int): Int = dp(this, v)
