/*
 * Builds two dialogs on the calling Activity: one collects a name and note for a mark, and the
 * other shows one mark and sends the user's choice to the route, edit or delete callback. Neither
 * dialog stores or changes marks itself; all results go through the callbacks.
 */
package fold.app

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * The name + note sheet behind both saving a new mark and editing an existing
 * one, plus the popup shown for a single mark.
 */
object MarkDialog {

    /**
     * When existing is null, the title reads "Save mark" and suggestedName prefills the name
     * field. onDone runs only on SAVE, with both fields trimmed; a blank name becomes "Mark", so
     * callers never receive an empty name.
     */
    fun edit(
        act: Activity,
        existing: Mark?,
        suggestedName: String,
        onDone: (name: String, note: String) -> Unit,
    ) {
        val body = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(act, 20), dp(act, 8), dp(act, 20), 0)
        }
        val nameIn = EditText(act).apply {
            hint = "Name"; setText(existing?.name ?: suggestedName); setSingleLine(true)
            // Select-all on focus means any typing replaces the prefilled name outright.
            textSize = 18f; setSelectAllOnFocus(true)
        }
        val noteIn = EditText(act).apply {
            hint = "Note (water here, gate code, who told you about it…)"
            setText(existing?.note ?: ""); minLines = 2; maxLines = 6; textSize = 16f
        }
        body.addView(nameIn); body.addView(noteIn)
        AlertDialog.Builder(act)
            .setTitle(if (existing == null) "Save mark" else "Edit mark")
            .setView(body)
            .setPositiveButton("SAVE") { _, _ -> onDone(nameIn.text.toString().trim().ifEmpty { "Mark" }, noteIn.text.toString().trim()) }
            .setNegativeButton(R.string.cancel, null)
            .create().also { dlg ->
                dlg.show()
                // Focus is requested only after show(), once the dialog's views are attached, and
                // the keyboard request is posted to the field with a 150 ms delay instead of being
                // made at once.
                nameIn.requestFocus()
                nameIn.postDelayed({
                    (act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .showSoftInput(nameIn, InputMethodManager.SHOW_IMPLICIT)
                }, 150)
            }
    }

    /** Mark popup: route there, edit, or delete. */
    fun show(
        act: Activity,
        m: Mark,
        onRoute: () -> Unit,
        onEdit: () -> Unit,
        onDelete: () -> Unit,
    ) {
        val body = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(act, 24), dp(act, 8), dp(act, 24), 0)
        }
        // The note view is added only when the note is non-empty, so a mark without a note shows
        // just its coordinates.
        if (m.note.isNotEmpty()) body.addView(TextView(act).apply { text = m.note; textSize = 16f })
        body.addView(TextView(act).apply {
            // Five decimals, so 51.500729 is shown as 51.50073.
            text = "%.5f, %.5f".format(m.lat, m.lon); textSize = 13f; setPadding(0, dp(act, 8), 0, 0)
        })
        // DELETE opens a second dialog, and onDelete runs only from that dialog's Delete button.
        AlertDialog.Builder(act)
            .setTitle("★ ${m.name}")
            .setView(body)
            .setPositiveButton(R.string.route_here) { _, _ -> onRoute() }
            .setNeutralButton("EDIT") { _, _ -> onEdit() }
            .setNegativeButton("DELETE") { _, _ ->
                AlertDialog.Builder(act).setMessage("Delete ${m.name}?")
                    .setPositiveButton("Delete") { _, _ -> onDelete() }
                    .setNegativeButton(R.string.cancel, null).show()
            }
            .show()
    }
}
