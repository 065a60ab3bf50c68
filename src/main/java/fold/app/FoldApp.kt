/*
 * Sets process-wide state once at startup: MapLibre in offline mode, the saved night mode, and an
 * uncaught-exception handler that writes the last crash to a private file. The companion's
 * feedback builds a mail draft with device details and, if that crash file exists, appends its
 * contents, so the handler and feedback share the same file name in filesDir.
 */
package fold.app

import android.app.Application
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import org.maplibre.android.MapLibre

class FoldApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // MapLibre is started offline.
        MapLibre.getInstance(this)
        MapLibre.setConnected(false)
        // Apply the saved day/night look app-wide before any activity inflates.
        AppCompatDelegate.setDefaultNightMode(
            if (Prefs(this).night) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )
        // Capture the last uncaught crash to a private file so feedback can
        // attach it, then hand over to the previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured before installing, so the new one chains to it instead
        // of calling itself; each crash overwrites the file, and the stack trace is cut to 6000
        // characters.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                java.io.File(filesDir, "last-crash.txt").writeText(
                    "Roadbook 0.1.261116.1616 · " + Build.MANUFACTURER + " " +
                        Build.MODEL + " · Android " + Build.VERSION.RELEASE + "\n" +
                        java.util.Date() + "\n\n" + android.util.Log.getStackTraceString(error).take(6000)
                )
            } catch (_: Throwable) {
            }
            // Handing on to the earlier handler keeps the normal crash handling; if there was
            // none, nothing further happens here.
            previous?.uncaughtException(thread, error)
        }
    }

    companion object {
        /**
         * Feedback mail with the device and app version attached, and the last
         * crash appended if one was captured.
         */
        fun feedback(ctx: android.content.Context, extra: String = "") {
            // The crash file is read but never deleted, so the same crash is appended to every
            // later feedback mail until a new crash overwrites it.
            val file = java.io.File(ctx.filesDir, "last-crash.txt")
            val crash = if (file.exists()) file.readText() else null
            val body = buildString {
                append("What happened:\n\n\n")
                append("— Roadbook 0.1.261116.1616 · ")
                append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                append(" · Android ").append(Build.VERSION.RELEASE).append('\n')
                if (extra.isNotEmpty()) append(extra).append('\n')
                if (crash != null) {
                    append("\nThe app's last crash (delete this if you would rather not send it):\n")
                    append(crash)
                }
            }
            // SENDTO with a bare mailto: URI limits the choice to mail apps; the recipient,
            // subject and body travel as extras.
            val intent = android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"))
                .putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                .putExtra(android.content.Intent.EXTRA_SUBJECT, "Roadbook feedback")
                .putExtra(android.content.Intent.EXTRA_TEXT, body)
            try {
                ctx.startActivity(intent)
            } catch (_: Throwable) {
                // Reached when startActivity throws, such as when no app handles the intent; the
                // toast gives the address to write to instead.
                android.widget.Toast.makeText(ctx, "No mail app — write to feedback@mail.example", android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }
}
