/*
 * Runs the phone's side of the roadbook library: fetching a roadbook parked under a six-character
 * code, publishing one with a chosen trim, listing published roadbooks inside a bounding box, and
 * downloading one's GPX. Every request goes through open, and all of them run one at a time on a
 * single worker thread. Failures are caught into a Result, and the message comes from the server's
 * JSON "error" field when there is one. The two dialog flows hand their results back on the UI
 * thread. browse and download call their callbacks on the worker thread instead.
 */
package fold.app

import android.app.Activity
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.text.Charsets

/**
 * The roadbook library, driven over plain HTTPS.
 *
 * The backend address is not configurable: [ours] refuses any link that points anywhere else,
 * so a link read from the library can never aim this phone at whatever address it names.
 */
object Library {

    /**
     * Base of every address the app may call; any URL passed to open must start with it.
     */
    val site = "https://fold-library.example"

    /**
     * The trailing slash in the prefix matters: "$site/api/x" passes, but an address that merely
     * starts with the same characters and continues the host name fails.
     */
    fun ours(url: String) = url.startsWith("$site/")

    /**
     * With one thread, requests queue in submission order, so a slow fetch delays a browse queued
     * behind it.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Rejects foreign addresses before connecting; require throws IllegalArgumentException, which
     * the callers' runCatching turns into a failure. Headers must be set before outputStream is
     * opened, because writing the body starts the request.
     */
    private fun open(url: String, method: String = "GET", body: ByteArray? = null, type: String? = null): HttpURLConnection {
        require(ours(url)) { "Refusing a link outside $site" }
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000
            requestMethod = method
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json, application/gpx+xml")
            if (body != null) {
                doOutput = true
                if (type != null) setRequestProperty("Content-Type", type)
                outputStream.use { it.write(body) }
            }
        }
    }

    /**
     * For status 400 and above, inputStream throws, so the error stream is read instead; a missing
     * stream yields an empty string.
     */
    private fun HttpURLConnection.readAll(): String =
        (if (responseCode >= 400) errorStream else inputStream)?.bufferedReader()?.readText().orEmpty()

    /**
     * Falls back to the status alone when the body is not JSON or has no "error", e.g. a 404 with
     * a plain-text body gives "HTTP 404".
     */
    private fun jsonError(b: HttpURLConnection, body: String): String =
        try { org.json.JSONObject(body).optString("error", "HTTP ${b.responseCode}") } catch (_: Throwable) { "HTTP ${b.responseCode}" }

    /**
     * FETCH CODE — type the six-character code the planner showed and fetch that roadbook.
     * Hands back the roadbook's name and its GPX source.
     */
    fun fetchCode(act: Activity, onGpx: (name: String, gpx: String) -> Unit) {
        // The caps flag only shapes the keyboard; the typed text is normalized when FETCH is
        // pressed.
        val input = EditText(act).apply {
            hint = "ABC 123"; isSingleLine = true; textSize = 28f; letterSpacing = 0.25f
            gravity = Gravity.CENTER; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setPadding(dp(act, 20), dp(act, 16), dp(act, 20), dp(act, 16))
        }
        val wrap = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(act, 20), dp(act, 8), dp(act, 20), 0)
            addView(TextView(act).apply { textSize = 15f; text = "The code the planner showed under SEND TO PHONE. It works for 24 hours." })
            addView(input)
        }
        AlertDialog.Builder(act)
            .setTitle("Fetch a roadbook").setView(wrap)
            .setPositiveButton("FETCH") { _, _ ->
                val code = input.text.toString().uppercase().replace(Regex("[^A-Z0-9]"), "")
                // "abc 123" becomes "ABC123" and passes; "ab-12" becomes "AB12" (four characters)
                // and only shows the toast.
                if (code.length != 6) { Toast.makeText(act, "A code is six letters and digits", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                // Shown before the request is queued and dismissed on the UI thread whatever the
                // outcome.
                val wait = ProgressDialogLite(act, "Fetching $code…"); wait.show()
                worker.execute {
                    val r: Result<Pair<String, String>> = runCatching {
                        // Only letters and digits remain, so the code is placed in the path
                        // without encoding.
                        val b = open("$site/api/parked/$code")
                        // The finally disconnects whether reading, the status check or the X-Name
                        // decode fails; a missing X-Name header gives the name "Roadbook".
                        try {
                            val body = b.readAll()
                            // check throws IllegalStateException carrying the server's message,
                            // which the failure dialog shows.
                            check(b.responseCode == 200) { jsonError(b, body) }
                            (b.getHeaderField("X-Name")?.let { URLDecoder.decode(it, "UTF-8") } ?: "Roadbook") to body
                        } finally { b.disconnect() }
                    }
                    // onGpx and the dialogs must run on the main thread, hence the hop back from
                    // the worker.
                    act.runOnUiThread {
                        wait.dismiss()
                        r.onSuccess { (name, gpx) -> onGpx(name, gpx) }
                        r.onFailure { e -> AlertDialog.Builder(act).setTitle("Nothing fetched").setMessage(e.message ?: e.toString()).setPositiveButton("OK", null).show() }
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * PUBLISH TO THE LIBRARY — make a roadbook findable by anyone, to download and ride.
     *
     * The chosen trim is sent along with the file; for a [recorded] track trimming 500 m off each
     * end is preselected, otherwise the whole track is kept.
     */
    fun publish(act: Activity, name: String, gpx: String, recorded: Boolean) {
        // Trim lengths are metres off each end, paired with their labels.
        val ends = listOf(0 to "Keep the whole track", 250 to "Trim 250 m off each end",
                          500 to "Trim 500 m off each end", 1000 to "Trim 1 km off each end")
        val group = RadioGroup(act)
        // Button ids are 100 plus the index so the checked id maps straight back to ends; a
        // recorded track starts with id 102 (500 m) checked, any other with id 100.
        ends.forEachIndexed { i, (trim, label) ->
            group.addView(RadioButton(act).apply { text = label; id = 100 + i; textSize = 15f; isChecked = if (recorded) trim == 500 else trim == 0 })
        }
        val title = EditText(act).apply { setText(name); isSingleLine = true; textSize = 17f; hint = "Name" }
        val wrap = ScrollView(act).apply { addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(act, 20), dp(act, 8), dp(act, 20), 0)
            addView(TextView(act).apply { textSize = 15f; text = "Anyone can then find this roadbook on fold-library.example and in BROWSE ROADBOOKS, and ride it. " +
                "The published file keeps only the line and the cues: no times, no device, nothing about you. Trimming the ends keeps your start point private." })
            addView(title); addView(group)
        }) }
        AlertDialog.Builder(act).setTitle("Publish to the library").setView(wrap)
            .setPositiveButton("PUBLISH") { _, _ ->
                val trim = ends[(group.checkedRadioButtonId - 100).coerceIn(0, ends.size - 1)].first
                // A blank name falls back to the name passed in.
                val nm = title.text.toString().trim().ifEmpty { name }
                val wait = ProgressDialogLite(act, "Publishing…"); wait.show()
                worker.execute {
                    val r: Result<org.json.JSONObject> = runCatching {
                        // The name is URL-encoded; the trim is an integer and goes in as is.
                        val url = "$site/api/roadbooks?name=${URLEncoder.encode(nm, "UTF-8")}&trim=$trim&source=app"
                        val b = open(url, "POST", gpx.toByteArray(Charsets.UTF_8), "application/gpx+xml")
                        try {
                            val body = b.readAll()
                            check(b.responseCode == 200) { jsonError(b, body) }
                            // A 200 with a body that is not JSON still fails here with a
                            // JSONException.
                            org.json.JSONObject(body)
                        } finally { b.disconnect() }
                    }
                    act.runOnUiThread {
                        wait.dismiss()
                        r.onSuccess { res ->
                            val page = res.optString("page")
                            // Missing fields show as empty text, a length of 0.0 or 0 cues rather
                            // than failing.
                            AlertDialog.Builder(act).setTitle("Published").setMessage(
                                "${res.optString("name")} · ${Units.distance(res.optDouble("length", 0.0))} · ${res.optInt("cues")} cues\n\n$page\n\n" +
                                "If it should come down, email takedown@fold-library.example with that link.")
                                .setPositiveButton("COPY LINK") { _, _ ->
                                    (act.getSystemService(Activity.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
                                        .setPrimaryClip(android.content.ClipData.newPlainText("Roadbook", page))
                                }
                                .setNegativeButton("CLOSE", null).show()
                        }
                        // Covers refused links, network errors, non-200 statuses and unparseable
                        // replies alike.
                        r.onFailure { e -> AlertDialog.Builder(act).setTitle("Not published").setMessage(e.message ?: e.toString()).setPositiveButton("OK", null).show() }
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** BROWSE ROADBOOKS — published roadbooks inside the given bounding box, at most 300. */
    fun browse(minLon: Double, minLat: Double, maxLon: Double, maxLat: Double,
               onResult: (Result<List<LibraryItem>>) -> Unit) {
        // onResult is called on this worker thread, so a caller touching views must switch threads
        // itself.
        worker.execute {
            val r: Result<List<LibraryItem>> = runCatching {
                // The box goes as longitude, latitude pairs: minimum corner first, then maximum.
                val b = open("$site/api/roadbooks?bbox=$minLon,$minLat,$maxLon,$maxLat&limit=300")
                try {
                    val body = b.readAll()
                    check(b.responseCode == 200) { jsonError(b, body) }
                    // getJSONArray and getString throw, so one item without "line", "id" or "url"
                    // fails the whole list.
                    val arr = org.json.JSONObject(body).getJSONArray("roadbooks")
                    val out = ArrayList<LibraryItem>()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val ln = o.getJSONArray("line")
                        val line = ArrayList<DoubleArray>(ln.length())
                        // Each point keeps the first two numbers in the order the server sends
                        // them.
                        for (j in 0 until ln.length()) { val p = ln.getJSONArray(j); line.add(doubleArrayOf(p.getDouble(0), p.getDouble(1))) }
                        // With paved 3000 and unpaved 1000 the share is 1000/4000 = 0.25; if
                        // either is missing or their sum is not positive, it is NaN.
                        val pv = o.optDouble("paved", Double.NaN); val uv = o.optDouble("unpaved", Double.NaN)
                        // created is read as epoch milliseconds and formatted as yyyy-MM-dd in the
                        // device's time zone; zero or missing gives an empty string.
                        out += LibraryItem(
                            id = o.getString("id"), name = o.optString("name", "Roadbook"),
                            lengthM = o.optDouble("length", 0.0), cues = o.optInt("cues", 0),
                            mode = o.optString("mode", ""),
                            unpavedShare = if (pv.isNaN() || uv.isNaN() || pv + uv <= 0) Double.NaN else uv / (pv + uv),
                            created = o.optLong("created", 0L).let { if (it > 0) SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it)) else "" },
                            url = o.getString("url"), line = line)
                    }
                    out
                } finally { b.disconnect() }
            }
            onResult(r)
        }
    }

    /** Pull one published roadbook's GPX. */
    fun download(item: LibraryItem, onResult: (Result<String>) -> Unit) {
        // item.url comes from the server; open refuses it unless it starts with site, and that
        // refusal arrives as a failure Result.
        worker.execute {
            val r = runCatching {
                val b = open(item.url)
                try {
                    val body = b.readAll()
                    check(b.responseCode == 200) { jsonError(b, body) }
                    body
                } finally { b.disconnect() }
            }
            // Called on the worker thread, like browse.
            onResult(r)
        }
    }
}
