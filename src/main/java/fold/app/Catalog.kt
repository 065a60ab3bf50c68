/*
 * Fetches a JSON catalog of map packs, lets the user pick a region and then the pack kinds for it,
 * and downloads the chosen packs one after another into a PackStore. Network work and file writes
 * run on a single background thread. Results, progress text and dialogs are posted back to the UI
 * thread with runOnUiThread. A download writes to a per-version partial file in the cache
 * directory and uses an HTTP Range request to continue from its current length. When complete, the
 * file is renamed and handed to PackStore.import_. The UI sets a volatile cancel flag that the
 * worker loop polls.
 */
package fold.app

import android.app.Activity
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Fetch the pack catalog and download packs from it.
 *
 * Downloading is a plain resumable GET (Range). A failed or cancelled download keeps its
 * partial file and resumes where it stopped on the next attempt.
 */
object Catalog {

    /**
     * One thread runs the catalog fetch and every download, so queued tasks run one at a time in
     * the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Blocking GET that returns the body as text, so it must run off the UI thread. Any status
     * other than 200 throws through error(), which show() catches with runCatching. The finally
     * block disconnects on both success and failure.
     */
    private fun http(url: String): String {
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (con.responseCode != 200) error("Catalog: HTTP ${con.responseCode}")
            return con.inputStream.bufferedReader().readText()
        } finally { con.disconnect() }
    }

    /**
     * The id, name and url fields are required, and a missing one throws JSONException, which
     * fails the whole catalog. Region falls back to name, kind to "roads" and bytes to 0. For
     * example, {"id":"a","name":"Alps","url":…} gives region "Alps", kind "roads" and bytes 0.
     */
    fun parse(text: String): List<CatalogPack> {
        val arr = JSONObject(text).getJSONArray("packs")
        val out = ArrayList<CatalogPack>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(CatalogPack(
                id = o.getString("id"), name = o.getString("name"),
                region = o.optString("region", o.getString("name")),
                group = o.optString("group", ""), kind = o.optString("kind", "roads"),
                url = o.getString("url"), bytes = o.optLong("bytes", 0),
                built = o.optString("built", ""), notes = o.optString("notes", ""),
            ))
        }
        return out
    }

    /** Entry point: fetch the catalog, show regions, then download the chosen ones. */
    fun show(act: Activity, packs: PackStore, onImported: () -> Unit) {
        val url = "https://maps.example/packs/catalog.json"
        if (url.isEmpty()) {
            AlertDialog.Builder(act).setMessage("This build has no pack catalog.")
                .setPositiveButton("OK", null).show(); return
        }
        // The dialog is shown before the task is queued so it covers the network wait. It is
        // dismissed on the UI thread whatever the outcome.
        val dlg = ProgressDialogLite(act, "Fetching catalog…")
        dlg.show()
        worker.execute {
            // Both HTTP and JSON failures end up in the Result, so fold below picks either the
            // region list or the error dialog.
            val result = runCatching { parse(http(url)) }
            act.runOnUiThread {
                dlg.dismiss()
                result.fold(
                    { list -> showList(act, packs, list, onImported) },
                    { e -> AlertDialog.Builder(act).setTitle("Catalog unavailable")
                        .setMessage((e.message ?: e.toString()) +
                            "\n\nYou can still copy .mappack files to the phone and import them under MAPS.")
                        .setPositiveButton("OK", null).show() },
                )
            }
        }
    }

    /**
     * Matches an installed pack by catalog name, not by id. Returns "" when nothing is installed,
     * "update" when the installed manifest's created sorts before the catalog's built, and
     * "installed" otherwise.
     */
    private fun state(installed: Map<String, Pack>, p: CatalogPack): String {
        val cur = installed[p.name] ?: return ""
        return if (cur.manifest.created < p.built) "update" else "installed"
    }

    /** Step 1: one row per region. */
    private fun showList(act: Activity, packs: PackStore, list: List<CatalogPack>, onImported: () -> Unit) {
        if (list.isEmpty()) {
            AlertDialog.Builder(act).setTitle("No packs yet")
                .setMessage("The catalog is empty: the first packs are still being built. " +
                    "Try again later, or import a .mappack file.")
                .setPositiveButton("OK", null).show(); return
        }
        // Built once per list dialog and shared by every row and its region dialog. If two
        // installed packs share a name, associateBy keeps the last one.
        val installed = packs.packs.associateBy { it.name }
        val col = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(act, 20), dp(act, 8), dp(act, 20), dp(act, 8))
        }
        // Declared before the rows so their click handlers can close this list after a download
        // chain. It is assigned only once show() returns at the end.
        var dlg: AlertDialog? = null
        // Regions are sorted by name, and each region takes its group header from its first pack.
        // A header is added only when the group differs from the previous region's, so a group
        // split apart by the sort gets more than one header.
        val groups = list.groupBy { it.region }.toSortedMap()
        var lastGroup: String? = null
        for ((region, kinds) in groups) {
            val grp = kinds.first().group
            if (grp != lastGroup) {
                lastGroup = grp
                col.addView(TextView(act).apply {
                    text = grp.uppercase(); textSize = 12f; letterSpacing = 0.1f
                    setPadding(0, dp(act, 14), 0, dp(act, 2))
                })
            }
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(act, 10), 0, dp(act, 10))
                isClickable = true; isFocusable = true
                val tv = TypedValue()
                act.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
                setBackgroundResource(tv.resourceId)
            }
            // For example, if one of three kinds is "update", the summary ends with " · update
            // available" whatever the other two are. If two of three are installed and none is
            // stale, it ends with " · 2 of 3 installed".
            val done = kinds.count { state(installed, it) == "installed" }
            val stale = kinds.count { state(installed, it) == "update" }
            val summary = buildString {
                // Sizes are whole MiB from integer division, so a pack under 1,048,576 bytes shows
                // as 0 MB.
                append(kinds.joinToString(" · ") { "${it.kindLabel} ${it.bytes / 1_048_576} MB" })
                when {
                    stale > 0 -> append(" · update available")
                    done == kinds.size -> append(" · installed")
                    done > 0 -> append(" · $done of ${kinds.size} installed")
                }
            }
            row.addView(TextView(act).apply {
                text = "$region\n$summary"; textSize = 16f
                setLineSpacing(0f, 1.1f)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(TextView(act).apply {
                text = "›"; textSize = 22f; setPadding(dp(act, 12), 0, 0, 0)
            })
            row.setOnClickListener {
                // Runs after the download chain ends, successful or not. It closes the region list
                // before telling the caller so the caller sees the store after the imports.
                showRegion(act, packs, region, kinds, installed) {
                    dlg?.dismiss(); onImported()
                }
            }
            col.addView(row)
        }
        col.addView(TextView(act).apply {
            text = "Pick a region, then the maps you want for it. Packs download to this phone " +
                "and install themselves; an interrupted download resumes."
            textSize = 12f; setPadding(0, dp(act, 14), 0, 0)
        })
        dlg = AlertDialog.Builder(act).setTitle("Map packs")
            .setView(ScrollView(act).apply { addView(col) })
            .setNegativeButton("CLOSE", null).show()
    }

    /** Step 2: the selected region's kinds, checkboxes, one DOWNLOAD. */
    private fun showRegion(act: Activity, packs: PackStore, region: String,
                           kinds: List<CatalogPack>, installed: Map<String, Pack>,
                           onDone: () -> Unit) {
        // Known kinds sort in this order. Unknown kinds get 99 and go last, keeping their relative
        // order because sortedBy is stable.
        val order = listOf("roads", "terrain", "imagery")
        val sorted = kinds.sortedBy { order.indexOf(it.kind).let { i -> if (i < 0) 99 else i } }
        // Preselects everything not fully installed, including stale packs. The checkbox listener
        // updates this array, and DOWNLOAD reads it when tapped.
        val want = BooleanArray(sorted.size) { state(installed, sorted[it]) != "installed" }
        val labels = sorted.map { p ->
            val st = state(installed, p)
            "${p.kindLabel} · ${p.bytes / 1_048_576} MB" +
                (if (st.isNotEmpty()) " · $st" else "") +
                (if (p.blurb.isNotEmpty()) "\n${p.blurb}" else "")
        }.toTypedArray()
        // Known kinds with no pack for this region, capitalised, e.g. "Terrain, Imagery". They are
        // reported by a toast shown alongside the dialog.
        val missing = order.filter { k -> sorted.none { it.kind == k } }
            .joinToString(", ") { it.replaceFirstChar { c -> c.uppercase() } }
        AlertDialog.Builder(act).setTitle(region)
            .setMultiChoiceItems(labels, want) { _, i, on -> want[i] = on }
            .setPositiveButton("DOWNLOAD") { _, _ ->
                val chosen = sorted.filterIndexed { i, _ -> want[i] }
                if (chosen.isNotEmpty()) downloadAll(act, packs, chosen, onDone)
            }
            .setNegativeButton(R.string.cancel, null).show()
        if (missing.isNotEmpty())
            Toast.makeText(act, "$missing for $region: not built yet", Toast.LENGTH_SHORT).show()
    }

    /**
     * Each next pack starts only from the previous one's callback, and only when that callback
     * gets true. The first failure, cancel or space refusal stops the chain and calls onDone;
     * packs imported before it stay installed.
     */
    private fun downloadAll(act: Activity, packs: PackStore, want: List<CatalogPack>, onDone: () -> Unit) {
        if (want.isEmpty()) { onDone(); return }
        download(act, packs, want.first()) { ok ->
            if (ok) downloadAll(act, packs, want.drop(1), onDone) else onDone()
        }
    }

    @Volatile private var cancel = false

    private fun download(act: Activity, packs: PackStore, p: CatalogPack, onImported: (Boolean) -> Unit) {
        val dir = File(act.cacheDir, "downloads").apply { mkdirs() }
        // Stable name per pack version, so a later attempt resumes the partial file and a rebuilt
        // version never appends to the bytes of an older one.
        val part = File(dir, "${p.id}.${p.built}.mappack.part")

        // Fail fast on space: the pack plus 64 MB of headroom.
        if (act.filesDir.usableSpace < p.bytes + 64L * 1024 * 1024) {
            // A space refusal reports false, which ends a downloadAll chain before any request is
            // made.
            AlertDialog.Builder(act).setMessage(
                "Not enough space: ${p.name} needs ${p.bytes / 1_048_576} MB."
            ).setPositiveButton("OK", null).show(); onImported(false); return
        }

        cancel = false
        val dlg = ProgressDialogLite(act, "Downloading ${p.region} · ${p.kindLabel}")
        dlg.setCancel("CANCEL") { cancel = true }
        dlg.show()

        worker.execute {
            try {
                // The existing partial file's length is the resume offset. A file longer than the
                // catalog size is discarded. One that already reaches that size skips the request
                // and goes straight to import.
                var done = if (part.exists()) part.length() else 0L
                if (done > p.bytes && p.bytes > 0) { part.delete(); done = 0 }
                if (!(done >= p.bytes && p.bytes != 0L)) {
                    val con = (URL(p.url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15_000; readTimeout = 30_000
                        if (done > 0) setRequestProperty("Range", "bytes=$done-")
                    }
                    val code = con.responseCode
                    // A 200 answer to a Range request carries the whole file, so the kept bytes
                    // are dropped and writing restarts at offset 0.
                    if (code == 200 && done > 0) { part.delete(); done = 0 }
                    if (code != 200 && code != 206) error("HTTP $code")
                    // With 206, Content-Length covers only the remaining bytes, so the bytes on
                    // disk are added. For example, 40 MB kept plus 60 MB sent gives 100 MB. With
                    // 200 and no length, total is -1 and progress shows only megabytes.
                    val total = if (code == 206) done + con.contentLengthLong
                                else con.contentLengthLong

                    // "rw" keeps the existing content, and seeking to done continues right after
                    // the kept bytes, or at 0 after a reset.
                    RandomAccessFile(part, "rw").use { out ->
                        out.seek(done)
                        con.inputStream.use { input ->
                            val buf = ByteArray(256 * 1024)
                            var lastPct = -1L
                            while (true) {
                                // Checked before every read. The exception is caught below as a
                                // pause, and use{} closes the file so the partial bytes stay for
                                // the next attempt.
                                if (cancel) throw InterruptedException()
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                // The message is posted only when the whole percentage changes,
                                // not once per 256 KB buffer. For example, 52 MB of 100 MB gives
                                // 52.
                                val pct = if (total > 0) 100 * done / total else -1L
                                if (pct != lastPct) {
                                    val doneMb = done / 1_048_576
                                    act.runOnUiThread {
                                        dlg.setMessage(if (pct >= 0) "$pct% · $doneMb of " +
                                                "${total / 1_048_576} MB" else "$doneMb MB")
                                    }
                                    lastPct = pct
                                }
                            }
                        }
                    }
                    con.disconnect()
                    // A stream that ends without an exception but short of total counts as a
                    // dropped connection. The partial file is kept for resuming.
                    if (total > 0 && done < total)
                        error("Connection dropped — tap GET again to resume")
                }

                // The cancel button is removed because the flag is no longer polled during import.
                act.runOnUiThread { dlg.setMessage("Importing…"); dlg.setCancel(null, null) }
                val zip = File(dir, "${p.id}.mappack")
                // The completed download takes the final .mappack name before import, and import_
                // reports its progress messages to the same dialog.
                zip.delete(); part.renameTo(zip)
                val pack = packs.import_(Uri.fromFile(zip)) { m ->
                    act.runOnUiThread { dlg.setMessage(m) }
                }
                zip.delete()
                act.runOnUiThread {
                    dlg.dismiss()
                    Toast.makeText(act, "Installed ${pack.name}", Toast.LENGTH_LONG).show()
                    onImported(true)
                }
            } catch (e: InterruptedException) {
                // Only the cancel check throws this exception, so it is reported as a pause rather
                // than a failure.
                act.runOnUiThread { dlg.dismiss()
                    Toast.makeText(act, "Paused — download again to resume", Toast.LENGTH_LONG).show()
                    onImported(false) }
            } catch (e: Throwable) {
                // HTTP errors, short downloads and import failures all end here. Like the pause
                // path, this reports false, which stops downloadAll.
                act.runOnUiThread { dlg.dismiss()
                    AlertDialog.Builder(act).setTitle("Download failed")
                        .setMessage(e.message ?: e.toString())
                        .setPositiveButton("OK", null).show()
                    onImported(false) }
            }
        }
    }
}
