/*
 * Builds and shows a cue editor as an alert dialog, then hands the finished Cue to a callback. It
 * holds a four-column grid of turn cells, a severity row and a text field. Local variables in show
 * keep the selected turn and severity, and click listeners update them and call paintCells and
 * paintLevels to redraw alphas, hints and visibility. Saving is wired after the dialog appears, so
 * input can be checked before it closes.
 */
package fold.app

import android.app.Activity
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fold.core.Cue
import fold.core.Turn

/**
 * Dialog to add or edit a cue: pick a turn picture, a severity for dangers, and the words to say.
 */
object CueDialog {

    /**
     * The order sets grid placement: twelve entries fill four columns left to right, giving three
     * rows.
     */
    private val turns = listOf(
        Turn.SHARP_LEFT, Turn.LEFT, Turn.SLIGHT_LEFT,
        Turn.STRAIGHT, Turn.SLIGHT_RIGHT, Turn.RIGHT, Turn.SHARP_RIGHT,
        Turn.KEEP_LEFT, Turn.UTURN, Turn.KEEP_RIGHT,
        Turn.NOTE, Turn.DANGER,
    )

    fun show(act: Activity, lat: Double, lon: Double, existing: Cue?,
             onSave: (Cue) -> Unit, onDelete: (() -> Unit)? = null) {
        val pad = dp(act, 16)
        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(act, 8), pad, 0)
        }

        var chosen = existing?.turn ?: Turn.LEFT
        // A stored level of zero or a missing cue falls back to 2, so a cue switched to danger
        // starts at the middle severity.
        var level = (existing?.level ?: 0).takeIf { it > 0 } ?: 2
        val cells = ArrayList<Pair<Turn, View>>()
        val grid = GridLayout(act).apply { columnCount = 4; rowCount = 3 }
        // Screen width less 80dp of margin, split over four columns and capped at 92dp; e.g.
        // 1080px at density 3 gives (1080 - 240) / 4 = 210, under the 276px cap.
        val cellW = minOf((act.resources.displayMetrics.widthPixels - dp(act, 80)) / 4, dp(act, 92))
        val note = EditText(act).apply {
            hint = "Words to say (optional for arrows)"
            textSize = 18f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setText(existing?.note.orEmpty())
            setPadding(dp(act, 8), dp(act, 12), dp(act, 8), dp(act, 12))
        }
        val levelRow = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Stays hidden until paintCells sees DANGER chosen.
            visibility = View.GONE
        }
        val levels = ArrayList<Button>()
        levelRow.addView(TextView(act).apply {
            text = "Severity"; textSize = 14f; setPadding(0, 0, dp(act, 12), 0)
        })
        for (n in 1..3) levelRow.addView(Button(act).apply {
            text = "!".repeat(n)
            textSize = 14f
            // Button n sets severity n, shown as one to three marks.
            setOnClickListener { level = n; paintLevels(levels, level) }
            levels += this
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Runs after the loop, so all three buttons exist to be dimmed.
        paintLevels(levels, level)

        for (t in turns) {
            val cell = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(act, 2), dp(act, 4), dp(act, 2), dp(act, 4))
            }
            val arrow = ArrowView(act).apply {
                turn = t
                progress = 1f
                if (t == Turn.DANGER) exit = 0
            }
            cell.addView(arrow, LinearLayout.LayoutParams(cellW - dp(act, 8), cellW - dp(act, 8)))
            cell.addView(TextView(act).apply {
                text = t.spoken.uppercase()
                textSize = 10f
                gravity = Gravity.CENTER
                maxLines = 1
            })
            // The selection lives in the local chosen; one repaint updates cell alphas, the level
            // row and the hint together.
            cell.setOnClickListener { chosen = t; paintCells(cells, chosen, levelRow, note) }
            cells += t to cell
            grid.addView(cell, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED),
                GridLayout.spec(GridLayout.UNDEFINED),
            ).apply { width = cellW; height = GridLayout.LayoutParams.WRAP_CONTENT })
        }
        // The first paint highlights the existing cue's turn and shows the severity row for an
        // existing danger.
        paintCells(cells, chosen, levelRow, note)
        root.addView(grid)
        root.addView(levelRow)
        root.addView(note)

        val builder = AlertDialog.Builder(act)
            .setTitle(if (existing == null) "Add cue" else "Edit cue")
            .setView(ScrollView(act).apply { addView(root) })
            .setPositiveButton("SAVE", null)
            .setNegativeButton(R.string.cancel, null)
        if (onDelete != null) builder.setNeutralButton("DELETE") { _, _ -> onDelete() }
        val dlg = builder.create()
        // AlertDialog buttons dismiss on click by default; replacing the positive listener after
        // show means the dialog closes only when dismiss is called.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val words = note.text.toString().trim()
                // A note cue has nothing to speak without words, so keep the dialog open.
                if (chosen == Turn.NOTE && words.isEmpty()) { note.error = "A note needs words"; return@setOnClickListener }
                // Severity is kept only for DANGER; any other turn saves level 0, even if a
                // severity was tapped earlier.
                onSave(Cue(lat, lon, chosen, words, if (chosen == Turn.DANGER) level else 0))
                dlg.dismiss()
            }
        }
        dlg.show()
    }

    private fun paintLevels(buttons: List<Button>, level: Int) {
        // Index i matches level i + 1, so level 2 leaves the middle button opaque and dims the
        // other two to 0.4.
        buttons.forEachIndexed { i, b -> b.alpha = if (i + 1 == level) 1f else 0.4f }
    }

    private fun paintCells(cells: List<Pair<Turn, View>>, chosen: Turn, levelRow: LinearLayout, note: EditText) {
        cells.forEach { (t, v) -> v.alpha = if (t == chosen) 1f else 0.35f }
        levelRow.visibility = if (chosen == Turn.DANGER) View.VISIBLE else View.GONE
        note.hint = when (chosen) {
            Turn.NOTE -> "What to say here"
            Turn.DANGER -> "What the danger is (optional)"
            else -> "Words to say (optional)"
        }
    }
}
