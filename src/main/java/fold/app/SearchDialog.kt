/*
 * Shows a modal search dialog whose one list holds the matching saved marks, with a star and
 * newest first, followed by ranked hits from the road packs. Every text change calls run. It
 * filters marks at once on the UI thread and, for a non-blank query, hands the pack search to one
 * shared background thread. A generation counter for each dialog goes up on every run, so older
 * searches stop early and drop their results. Tapping a row dismisses the dialog and passes the
 * mark or hit to onMark or onPick.
 */
package fold.app

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fold.core.Hit
import fold.core.TextNorm
import java.util.concurrent.Executors

object SearchDialog {

    /**
     * One thread serves every dialog, so pack searches run one at a time in the order they are
     * submitted; nothing here shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()

    fun show(act: Activity, packs: PackStore, marks: MarkStore, onPick: (Hit) -> Unit, onMark: (Mark) -> Unit) {
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(act.dp(16), act.dp(12), act.dp(16), 0)
        }
        val input = EditText(act).apply {
            hint = act.getString(R.string.search_hint)
            textSize = 20f
            setSingleLine(true)
            // Words capitalized, no suggestion bar above the keyboard.
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setPadding(act.dp(8), act.dp(14), act.dp(8), act.dp(14))
        }
        val list = ListView(act).apply { dividerHeight = 1 }
        val status = TextView(act).apply {
            textSize = 14f
            setPadding(act.dp(8), act.dp(6), act.dp(8), act.dp(6))
        }
        box.addView(input)
        box.addView(status)
        // The -1 width is match-parent, and the list height is fixed at half the screen, for
        // example 1000 px on a 2000 px display.
        box.addView(list, LinearLayout.LayoutParams(-1, (act.resources.displayMetrics.heightPixels * 0.5).toInt()))

        val dlg = AlertDialog.Builder(act).setView(box).setNegativeButton(R.string.cancel, null).create()
        var results: List<Hit> = emptyList()
        var starred: List<Mark> = emptyList()
        val generation = intArrayOf(0) // invalidates stale searches as the user types
        val adapter = ArrayAdapter<String>(act, android.R.layout.simple_list_item_1)
        list.adapter = adapter
        // Rebuilds every row from starred and then results, so row indices follow that order: two
        // marks and three hits give five rows.
        fun refill() {
            adapter.clear()
            adapter.addAll(starred.map { "\u2605 ${it.name}" + if (it.note.isNotEmpty()) " — ${it.note}" else "" } + results.map { it.label })
        }
        list.setOnItemClickListener { _, _, position, _ ->
            if (position < starred.size) {
                dlg.dismiss()
                onMark(starred[position])           // star rows come first, then search hits
            } else {
                // In that case row 3 maps to results[1], and getOrNull ignores an index past the
                // end.
                results.getOrNull(position - starred.size)?.let { dlg.dismiss(); onPick(it) }
            }
        }

        // Only updates starred, so the caller must call refill to show it. The query and each
        // mark's name plus note both pass through TextNorm.normalize before the substring test,
        // and an empty normalized query keeps every mark.
        fun showMarks(query: String) {
            val q = TextNorm.normalize(query)
            starred = marks.marks
                .filter { q.isEmpty() || TextNorm.normalize(it.name + " " + it.note).contains(q) }
                .sortedByDescending { it.created }
        }

        fun run(query: String) {
            // The generation is taken before any work so that both the worker and the UI callback
            // can compare against the latest value.
            val gen = ++generation[0]
            showMarks(query)
            if (query.isBlank()) {               // empty query → show your Marks by default
                // A blank query never reaches the worker. Status is cleared when packs exist, and
                // otherwise shows the no-packs message again.
                results = emptyList(); refill(); status.text = if (packs.packs.isNotEmpty()) "" else act.getString(R.string.no_packs); return
            }
            status.text = "Searching…"
            worker.execute {
                val merged = ArrayList<Pair<Int, Hit>>()
                for (p in packs.roadPacks) {
                    // A pack that throws, or whose loadSearch gives null, adds nothing and does
                    // not fail the whole search.
                    runCatching { p.loadSearch()?.let { merged += it.queryScored(query, 20) } }
                    if (gen != generation[0]) return@execute      // a newer query superseded us
                }
                // Scores from all packs are ranked together, highest first, and cut to 40: three
                // packs giving 20 pairs each make 60, and the top 40 are kept.
                val ranked = merged.sortedByDescending { it.first }.take(40).map { it.second }
                act.runOnUiThread {
                    // Checked again on the UI thread because more typing may have happened while
                    // this callback was queued.
                    if (gen != generation[0]) return@runOnUiThread
                    results = ranked
                    refill()
                    status.text = if (results.isEmpty()) "No matches" else ""
                }
            }
        }

        if (packs.packs.isEmpty()) status.text = act.getString(R.string.no_packs)

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            // Every edit reruns the search, so each keystroke raises the generation and
            // invalidates any search still running.
            override fun afterTextChanged(s: Editable?) = run(s?.toString() ?: "")
        })

        run("")                           // open already showing your Marks
        dlg.show()
        input.requestFocus()
        // The keyboard request is posted 150 ms later on the field, after the dialog is shown and
        // the field has focus.
        input.postDelayed({
            (act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }, 150)
    }
}
