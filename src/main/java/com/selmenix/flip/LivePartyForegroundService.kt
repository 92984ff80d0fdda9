/*
 * Keeps a low-priority ongoing notification up as a foreground service while a live party session
 * runs. Callers use the companion's start and stop, which send ACTION_START or ACTION_STOP intents
 * that onStartCommand dispatches. ACTION_END comes from the optional "End live" button: it
 * notifies MainActivity and then tears the service down. Starting creates the channel if it is
 * absent, builds the notification with its actions, and on API 29+ passes a service type chosen
 * from the mode. The companion's isRunning and currentMode mirror this state for other code in the
 * process and are cleared on stop and on destroy.
 */
package com.selmenix.flip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * Foreground service that shows an ongoing notification while a live party session runs,
 * with actions to return to the app and, optionally, to end the live.
 */
class LivePartyForegroundService : Service() {

  /**
   * Binding is refused, so the service is driven only by start intents.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    // Clearing the state here also covers the case where the system destroys the service without a
    // stop action.
    isRunning = false
    currentMode = null
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or an unknown action starts nothing and returns START_NOT_STICKY.
    when (intent?.action) {
      ACTION_START -> {
        // Missing extras fall back to defaults: the guest audio mode, a fixed title and body, and
        // no end action.
        val mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_GUEST_AUDIO
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Ancient Flip Live"
        val body = intent.getStringExtra(EXTRA_BODY) ?: "Live session in progress"
        val showEnd = intent.getBooleanExtra(EXTRA_SHOW_END, false)
        startForegroundNotification(mode, title, body, showEnd)
        // START_STICKY asks the system to recreate the service if it is killed while live.
        return START_STICKY
      }
      ACTION_STOP -> {
        stopForegroundNotification()
        return START_NOT_STICKY
      }
      ACTION_END -> {
        // MainActivity is told about the end before the notification is removed.
        MainActivity.notifyEndLiveFromNotification(applicationContext)
        stopForegroundNotification()
        return START_NOT_STICKY
      }
    }
    return START_NOT_STICKY
  }

  private fun createNotificationChannel() {
    // Notification channels exist only on API 26+.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is reused as-is, so edits to the settings below do not reach installs
    // where the channel was already created.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Ancient Flip Live Party",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "Live party call in progress"
      setShowBadge(false)
      // On a secure lock screen, the notification's content is hidden.
      lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    }
    nm.createNotificationChannel(channel)
  }

  private fun startForegroundNotification(mode: String, title: String, body: String, showEndAction: Boolean) {
    createNotificationChannel()
    isRunning = true
    currentMode = mode

    val returnIntent = Intent(this, MainActivity::class.java).apply {
      // The ACTION_RETURN action marks launches from the notification. CLEAR_TOP with SINGLE_TOP
      // brings an existing MainActivity forward instead of stacking a new one.
      action = ACTION_RETURN
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // The same PendingIntent serves both a tap on the notification and the "Return to live"
    // action. FLAG_IMMUTABLE is required for PendingIntents when targeting API 31+.
    val returnPending = PendingIntent.getActivity(
      this,
      REQUEST_RETURN,
      returnIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.launcher_icon)
      .setContentTitle(title)
      .setContentText(body)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(returnPending)
      .addAction(R.mipmap.launcher_icon, "Return to live", returnPending)

    if (showEndAction) {
      // This intent targets the service itself, so a tap on the button arrives in onStartCommand
      // as ACTION_END.
      val endIntent = Intent(this, LivePartyForegroundService::class.java).apply {
        action = ACTION_END
      }
      val endPending = PendingIntent.getService(
        this,
        REQUEST_END,
        endIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      notificationBuilder.addAction(R.mipmap.launcher_icon, "End live", endPending)
    }

    val notification = notificationBuilder.build()

    // startForeground(id, notification, type) exists only on API 29+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The platform rejects a type that is not declared for this service in the manifest.
      startForeground(NOTIFICATION_ID, notification, serviceTypeForMode(mode))
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun stopForegroundNotification() {
    isRunning = false
    currentMode = null
    // Removes the notification, and stopSelf then ends the service, which leads to onDestroy.
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * For example, host_video on API 30+ gives MICROPHONE | CAMERA | MEDIA_PLAYBACK. Guest audio,
   * host audio and any unknown string get MICROPHONE | MEDIA_PLAYBACK. Below API 30, every mode
   * yields 0.
   */
  private fun serviceTypeForMode(mode: String): Int {
    val atLeastR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    return when (mode) {
      MODE_GUEST_VIDEO -> if (atLeastR) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
      MODE_HOST_VIDEO -> if (atLeastR) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
      MODE_HOST_AUDIO -> if (atLeastR) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
      else -> if (atLeastR) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
    }
  }

  companion object {
    const val CHANNEL_ID = "ancient_flip_live_party"
    const val NOTIFICATION_ID = 9101
    /**
     * The return and end PendingIntents use distinct request codes.
     */
    private const val REQUEST_RETURN = 7101
    private const val REQUEST_END = 7102

    const val ACTION_START = "com.selmenix.flip.live.START"
    const val ACTION_STOP = "com.selmenix.flip.live.STOP"
    const val ACTION_RETURN = "com.selmenix.flip.live.RETURN"
    const val ACTION_END = "com.selmenix.flip.live.END"

    const val EXTRA_MODE = "mode"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_SHOW_END = "showEnd"

    const val MODE_GUEST_AUDIO = "guest_audio"
    const val MODE_GUEST_VIDEO = "guest_video"
    const val MODE_HOST_AUDIO = "host_audio"
    const val MODE_HOST_VIDEO = "host_video"

    /**
     * Marked volatile so that reads from other threads see the latest value written by the
     * service's lifecycle callbacks.
     */
    @Volatile
    var isRunning: Boolean = false

    @Volatile
    var currentMode: String? = null

    fun start(
      context: Context,
      mode: String,
      title: String,
      body: String,
      showEndAction: Boolean,
    ) {
      val intent = Intent(context, LivePartyForegroundService::class.java).apply {
        action = ACTION_START
        putExtra(EXTRA_MODE, mode)
        putExtra(EXTRA_TITLE, title)
        putExtra(EXTRA_BODY, body)
        putExtra(EXTRA_SHOW_END, showEndAction)
      }
      // On API 26+, a service started this way must call startForeground soon after; the
      // ACTION_START branch does this.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      val intent = Intent(context, LivePartyForegroundService::class.java).apply {
        action = ACTION_STOP
      }
      // A plain startService is enough here, because the STOP branch removes the notification and
      // stops the service.
      context.startService(intent)
    }
  }
}
