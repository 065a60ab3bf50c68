/*
 * Shows a modal dialog whose only body is one line of text that callers replace as work
 * progresses. It may also show a negative button whose label and action can change while the
 * dialog is open. It can be dismissed only from code or through that button.
 */
package fold.app

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** Progress dialog with a single message line. */
class ProgressDialogLite(ctx: Context, title: String) {
    /**
     * The sole content view; message() and setMessage() rewrite its text.
     */
    private val text = TextView(ctx).apply {
        textSize = 16f; setPadding(dp(ctx, 24), dp(ctx, 16), dp(ctx, 24), dp(ctx, 16))
        text = "Starting…"
    }
    /**
     * Not cancelable, so the back key and outside taps leave it open.
     */
    private val dlg = AlertDialog.Builder(ctx)
        .setTitle(title)
        .setView(text)
        .setCancelable(false)
        .create()

    fun show() { dlg.show() }
    fun message(m: String) { text.text = m }
    fun setMessage(m: String) = message(m)

    /** Show the negative button labelled [label], running [action] when tapped; a null label hides it. */
    fun setCancel(label: String?, action: (() -> Unit)?) {
        // Null until the dialog has been shown, because AlertDialog builds its buttons then.
        val negative: Button? = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
        if (label == null) { negative?.visibility = View.GONE; return }
        // Before show, the button is added through setButton; AlertDialog's own handling then
        // closes the dialog after the action runs.
        if (negative == null) dlg.setButton(AlertDialog.BUTTON_NEGATIVE, label) { _, _ -> action?.invoke() }
        else negative.apply {
            text = label; visibility = View.VISIBLE
            // This listener replaces the default one, which would have closed the dialog, so it
            // calls dismiss itself.
            setOnClickListener { action?.invoke(); dlg.dismiss() }
        }
    }

    /**
     * Errors are swallowed, so calling this on a dialog that is already gone does no harm.
     */
    fun dismiss() { try { dlg.dismiss() } catch (_: Throwable) {} }
}
