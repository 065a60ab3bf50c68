/*
 * Runs a recording as a foreground location service. Each start either stops the Recorder, or
 * resumes it after the process was killed, before going to the foreground. GPS fixes arrive on the
 * main thread at about one per second. Each fix goes to Recorder and is flushed straight away. The
 * notification is rebuilt from Recorder's distance, elapsed time and cue count at most once every
 * 15 seconds, and onDestroy stops the updates and forces a final flush.
 */
package fold.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper

/**
 * Pre-run recording. A foreground service feeds GPS fixes to the Recorder and shows
 * distance, elapsed time and cue count in its notification.
 */
class RecordService : Service() {
    /**
     * Set only once the service has reached the foreground; onDestroy wraps its use in try because
     * the field may never have been set.
     */
    private lateinit var lm: LocationManager
    /**
     * Time of the last notification refresh, used to space refreshes at least 15 s apart.
     */
    private var lastNotify = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sent by the notification's Stop action; the Recorder is stopped before the service ends.
        if (intent?.action == ACTION_STOP) {
            Recorder.stop(this); stopSelf(); return START_NOT_STICKY
        }
        // A restart after the process is killed brings a null intent and a Recorder that is not
        // running in the new process: it takes up the run from its recovery file.
        if (intent == null) Recorder.resume(this)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Low importance with no sound or vibration, so refreshing the notification stays silent.
        // Re-creating a channel with the same id is harmless.
        val ch = NotificationChannel(
            CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW
        ).apply { setSound(null, null); enableVibration(false) }
        nm.createNotificationChannel(ch)
        try {
            // API 34 and later require the location service type to be given here.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(
                    ID,
                    notification(),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                )
            else startForeground(ID, notification())
        } catch (e: Throwable) {
            // the service may not go to the foreground: give up
            stopSelf(); return START_NOT_STICKY
        }
        lm = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            // Updates every 1000 ms with no minimum distance, delivered on the main looper. If the
            // request throws, no fixes arrive.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        } catch (e: Throwable) {}
        // A restart after the process is killed brings a null intent, which takes the recording
        // path above.
        return START_STICKY
    }

    private val listener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            // A fix without accuracy is passed as 50 m.
            Recorder.addFix(
                loc.latitude, loc.longitude, System.currentTimeMillis(),
                if (loc.hasAccuracy()) loc.accuracy.toDouble() else 50.0,
            )
            Recorder.flush(this@RecordService)
            // Example: a fix 16 s after the last refresh updates the notification, while one at 10
            // s does not.
            if (System.currentTimeMillis() - lastNotify > 15_000L) {
                lastNotify = System.currentTimeMillis()
                try {
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                        .notify(ID, notification())
                } catch (_: Throwable) {}
            }
        }
        @Deprecated("Deprecated in Java") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    private fun notification(): Notification {
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val openPi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopPi = PendingIntent.getService(
            this, 1, Intent(this, RecordService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Example: elapsedMs 4,500,000 gives 75 minutes, shown as "1:15".
        val mins = Recorder.elapsedMs / 60_000
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_rec)
            .setContentTitle("Recording pre-run")
            .setContentText(
                "${Units.distance(Recorder.distance)} · ${mins / 60}:${String.format("%02d", mins % 60)} · " +
                    "${Recorder.cues.size} cues",
            )
            .setContentIntent(openPi)
            .addAction(Notification.Action.Builder(null, "Stop", stopPi).build())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        try { lm.removeUpdates(listener) } catch (_: Throwable) {}
        // The forced flush writes out whatever the per-fix flushes may have held back.
        Recorder.flush(this, force = true)
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "rec"
        const val ID = 7
        const val ACTION_STOP = "fold.app.STOP_RECORDING"
    }
}
