/*
 * Runs turn-by-turn navigation as a location foreground service, with the shared state held in the
 * companion object. start() stores the controller and the first notification text, then launches
 * the service. onStartCommand promotes the service to the foreground, takes a partial wake lock,
 * registers for GPS and begins a tick loop on the main looper. GPS fixes go into the controller,
 * and each tick reads its view to refresh the notification every 5 s, save a checkpoint every 30 s
 * and apply its fix-interval and wake demand every 2 s. stop() must be used to end the journey,
 * since it deletes the checkpoint and triggers onDestroy, which unregisters GPS and releases the
 * lock.
 */
package fold.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import fold.core.Demand
import fold.core.Fix
import fold.core.FixState
import fold.core.NavController
import fold.core.NavSink
import fold.core.NavView
import fold.core.ToneKind
import fold.core.Turn
import java.io.File

// Foreground service that owns the navigation loop: it feeds GPS fixes
// to the controller, ticks it, keeps the notification line current,
// writes checkpoints and applies the controller's demand for the GPS
// fix interval and the wake lock.
class NavService : Service() {

  companion object {

    // Platform sink the controller reports to: tones by kind, speech,
    // and attention changes.
    val sink = object : NavSink {
      override fun changed(controller: NavController) = super.changed(controller)
      // Only DANGER uses level and only PIP uses progress; every other kind maps to a fixed tone.
      override fun tone(kind: ToneKind, level: Int, progress: Double) = when (kind) {
        ToneKind.PIP -> Tone.pip(progress)
        ToneKind.TURN -> Tone.turn()
        ToneKind.OFF_ROUTE -> Tone.offRoute()
        ToneKind.BACK -> Tone.back()
        ToneKind.ARRIVE -> Tone.arrive()
        ToneKind.DANGER -> Tone.danger(level)
        ToneKind.NOTE -> Tone.note()
      }
      override fun say(phrase: String) = Speech.say(phrase)
      override fun prepare(phrase: String) = Speech.prepare(phrase)
      override fun attention(on: Boolean) { onAttention?.invoke(on) }
    }
    /**
     * Written only by start and stop; volatile so the tick and listener on the main looper see the
     * latest controller.
     */
    @Volatile var controller: NavController? = null
      private set
    @Volatile var lastFailure: String? = null
    // Checkpoint of the running journey in private storage; deleted
    // on stop.
    fun checkpointFile(ctx: Context): File =
      File(File(ctx.filesDir, "nav").apply { mkdirs() }, "active.nav")

    fun start(ctx: Context, c: NavController) {
      // Replacing a different controller ends the old one first, while passing the same instance
      // again keeps it running.
      if (controller != null && controller !== c) controller?.end()
      controller = c
      lastFailure = null
      // Title and text are set before launch so the first foreground notification has content;
      // notifyLine later replaces "Starting…".
      title = if (c.destName.isNotEmpty()) "To ${c.destName}" else "Navigating"
      text = "Starting…"
      try {
        ctx.startForegroundService(Intent(ctx, NavService::class.java))
      } catch (_: Throwable) {
        lastFailure = "Could not start the navigation service"
        // This runs on the caller's thread, not posted, unlike failures reported through fail().
        onFailure?.invoke(lastFailure!!)
      }
    }

    fun stop(ctx: Context) {
      // Deleting the checkpoint here means leftover() finds nothing after a normal stop; stopping
      // the service leads to onDestroy, and every failure is ignored.
      controller?.end()
      controller = null
      try { checkpointFile(ctx).delete() } catch (_: Throwable) {}
      try { ctx.stopService(Intent(ctx, NavService::class.java)) } catch (_: Throwable) {}
    }

    // Checkpoint text left behind with no running controller, or null.
    fun leftover(ctx: Context): String? {
      val file = checkpointFile(ctx)
      // A live controller suppresses the leftover, so the running journey's own checkpoint is
      // never offered for resume; an empty file counts as none.
      if (controller != null || !file.exists() || file.length() == 0L) return null
      return try { file.readText() } catch (_: Throwable) { null }
    }

    // Callbacks set by the UI; invoked on the main thread.
    var onFailure: ((String) -> Unit)? = null
    var onFix: ((NavController) -> Unit)? = null

    // Receives the sink's attention changes. Null means nobody is
    // listening and the message is dropped.
    var onAttention: ((Boolean) -> Unit)? = null

    // Called when the notification's "End navigation" action fires.
    // Null means the service stops at once.
    var onStopRequested: (() -> Unit)? = null

    /**
     * Set only after foreground promotion and GPS registration succeed; cleared by fail and
     * onDestroy.
     */
    @Volatile var running = false
      private set

    /**
     * The same ID is used for startForeground and notify, so updates replace the one ongoing
     * notification.
     */
    const val ID = 8
    const val CHANNEL = "nav"
    const val ACTION_STOP = "fold.app.END_NAVIGATION"

    @Volatile private var title = "Navigating"
    @Volatile private var text = ""

    private fun notification(ctx: Context): Notification {
      val open = PendingIntent.getActivity(
        ctx, 0,
        Intent(ctx, MainActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      // Request codes 0 and 2 keep the two pending intents distinct; the stop intent comes back to
      // onStartCommand with ACTION_STOP.
      val stop = PendingIntent.getService(
        ctx, 2, Intent(ctx, NavService::class.java).setAction(ACTION_STOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      return Notification.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_track)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(open)
        .addAction(Notification.Action.Builder(null, "End navigation", stop).build())
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_NAVIGATION)
        .build()
    }
  }

  private val ui = Handler(Looper.getMainLooper())
  private var lm: LocationManager? = null
  private var wake: PowerManager.WakeLock? = null
  /**
   * Timestamps on the elapsedRealtime clock; starting at 0 makes the first tick do all three jobs
   * once uptime exceeds each interval.
   */
  private var lastNotify = 0L
  private var lastCheckpoint = 0L
  private var lastDemand = 0L
  /**
   * Mirrors the 1000 ms request made in onStartCommand, so follow only re-registers when the
   * demand changes it.
   */
  private var fixInterval = 1000L
  /**
   * Mirrors the wake lock taken at start and picks the tick cadence.
   */
  private var awake = true

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == NavService.ACTION_STOP) {
      // Let the UI handle the end request if it is listening;
      // otherwise stop directly.
      ui.post {
        val ask = NavService.onStopRequested
        if (ask != null) ask() else NavService.stop(this)
      }
      return START_NOT_STICKY
    }
    // Without an intent or a controller there is nothing to run.
    if (intent == null || NavService.controller == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Low importance with no sound or vibration keeps the frequent text updates silent; recreating
    // an existing channel is harmless.
    val ch = NotificationChannel(NavService.CHANNEL, "Navigation",
      NotificationManager.IMPORTANCE_LOW)
    ch.setSound(null, null)
    ch.enableVibration(false)
    nm.createNotificationChannel(ch)
    try {
      // From API 34 the location service type must be passed when going foreground.
      if (Build.VERSION.SDK_INT >= 34)
        startForeground(NavService.ID, NavService.notification(this),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      else
        startForeground(NavService.ID, NavService.notification(this))
    } catch (_: Throwable) {
      // Promotion denied: no background execution.
      fail("Android would not let navigation run in the background")
      stopSelf()
      return START_NOT_STICKY
    }

    // The null checks let a second start reuse the existing wake lock and GPS registration instead
    // of doubling them.
    if (wake == null)
      wake = try {
        (getSystemService(Context.POWER_SERVICE) as PowerManager)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "roadbook:nav").apply { acquire() }
      } catch (_: Throwable) { null }

    if (lm == null) {
      val m = getSystemService(Context.LOCATION_SERVICE) as LocationManager
      lm = m
      try {
        // A minimum distance of 0 means fixes are paced by time alone.
        m.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f,
          listener, Looper.getMainLooper())
      } catch (e: Throwable) {
        fail("GPS is not available (${e.javaClass.simpleName})")
        stopSelf()
        return START_NOT_STICKY
      }
    }
    NavService.running = true
    // Removing before posting keeps a single tick chain even when onStartCommand runs again.
    ui.removeCallbacks(tick)
    ui.post(tick)
    return START_NOT_STICKY
  }

  private val listener = object : LocationListener {
    override fun onLocationChanged(loc: Location) {
      val c = NavService.controller ?: return
      // Missing speed and bearing become -1 and missing accuracy becomes 50; the time is
      // elapsedRealtime in ms, the tick clock, e.g. 12_345_678_900 ns gives 12_345 ms.
      c.update(Fix(
        loc.latitude, loc.longitude,
        if (loc.hasSpeed()) loc.speed.toDouble() else -1.0,
        if (loc.hasBearing()) loc.bearing.toDouble() else -1.0,
        loc.elapsedRealtimeNanos / 1_000_000L,
        if (loc.hasAccuracy()) loc.accuracy.toDouble() else 50.0))
      // A fresh fix while parked: run the tick now instead of waiting
      // for the slower parked cadence.
      if (!awake) { ui.removeCallbacks(tick); ui.post(tick) }
      // Runs on the main thread because the listener was registered with the main looper.
      NavService.onFix?.invoke(c)
    }
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
  }

  private val tick = object : Runnable {
    override fun run() {
      val c = NavService.controller ?: return
      // Refreshed every tick so toggling sound or speech takes effect within one cadence.
      c.sound = Tone.enabled
      c.speechReady = Speech.enabled && Speech.ready
      val now = SystemClock.elapsedRealtime()
      // A throwing tick yields null, skipping this round's notification, checkpoint and demand but
      // keeping the loop alive.
      val v = try { c.tick(now) } catch (_: Throwable) { null }
      if (v != null) {
        // At 250 ms cadence the notification is rebuilt about every 21st tick, and only if its
        // text changed.
        if (now - lastNotify > 5_000) { lastNotify = now; notifyLine(v) }
        if (now - lastCheckpoint > 30_000) {
          lastCheckpoint = now
          writeCheckpoint(c, now)
        }
        if (now - lastDemand > 2_000) {
          lastDemand = now
          follow(c.demand(now))
        }
      }
      // Faster cadence while awake, slower while parked.
      ui.postDelayed(this, if (awake) 250L else 1_000L)
    }
  }

  private fun follow(d: Demand) {
    // Only touch the location request and the wake lock when the
    // demand differs from what was last applied.
    if (d.fixIntervalMs != fixInterval) {
      fixInterval = d.fixIntervalMs
      try {
        // Registering the same listener again replaces its earlier request rather than adding a
        // second one.
        lm?.requestLocationUpdates(LocationManager.GPS_PROVIDER, fixInterval, 0f,
          listener, Looper.getMainLooper())
      } catch (_: Throwable) {}
    }
    if (d.awake != awake) {
      awake = d.awake
      try {
        wake?.let { w ->
          when {
            // acquire() has no timeout, so the lock stays held until parked demand or onDestroy
            // releases it.
            awake && !w.isHeld -> w.acquire()
            !awake && w.isHeld -> w.release()
          }
        }
      } catch (_: Throwable) {}
    }
  }

  private fun fail(msg: String) {
    NavService.running = false
    NavService.lastFailure = msg
    // Posted so onFailure always runs on the main thread.
    ui.post { NavService.onFailure?.invoke(msg) }
  }

  override fun onDestroy() {
    NavService.running = false
    // Removing the tick first stops the loop from re-posting itself after teardown.
    ui.removeCallbacks(tick)
    try { lm?.removeUpdates(listener) } catch (_: Throwable) {}
    try { wake?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
    wake = null
    super.onDestroy()
  }

  private fun notifyLine(v: NavView) {
    val c = NavService.controller ?: return
    val next = v.next
    // Cases are checked in order, so arrival wins over a stale fix and a stale fix wins over an
    // off-route warning.
    val body = when {
      v.arrived -> getString(R.string.arrived)
      v.fixState == FixState.NONE || v.fixState == FixState.STALE -> "Waiting for GPS"
      !v.onRoute -> "${getString(R.string.off_track)} · ${Units.cue(v.offDist)}"
      next == null -> "${Units.distance(v.remaining)} to go"
      else -> {
        val who = if (next.turn == Turn.ARRIVE) "Destination" else v.phrase()
        "${Units.cue(v.distToNext)} · $who · ${Units.distance(v.remaining)} to go"
      }
    }
    val newTitle = if (c.destName.isNotEmpty()) "To ${c.destName}" else "Navigating"
    // Posting only on change avoids redundant notify calls on the 5 s cadence.
    if (newTitle != title || body != text) {
      title = newTitle; text = body
      try {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
          .notify(NavService.ID, NavService.notification(this))
      } catch (_: Throwable) {}
    }
  }

  private fun writeCheckpoint(c: NavController, now: Long) {
    try {
      val file = NavService.checkpointFile(this)
      // Writing to a temporary file and renaming avoids leaving a half-written checkpoint; if the
      // rename fails the checkpoint is regenerated and written directly, and any error waits for
      // the next 30 s attempt.
      val tmp = File(file.parentFile, "active.tmp")
      tmp.writeText(c.checkpoint(now))
      if (!tmp.renameTo(file)) file.writeText(c.checkpoint(now))
    } catch (_: Throwable) {}
  }
}
