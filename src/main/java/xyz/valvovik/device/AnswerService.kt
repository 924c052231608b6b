/*
 * Runs a foreground service with a low-importance notification, hidden on the lock screen, so the
 * process keeps running while an answer completes; a start intent with ACTION_STOP, or removal of
 * the task, tears it down. The companion's volatile running flag lets other threads see whether
 * the service is in the foreground, and it is cleared on stop and in onDestroy.
 */
package xyz.valvovik.device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * A foreground service that keeps the Valvovik process alive while an
 * answer is finishing after the user leaves the app. Stops on
 * [ACTION_STOP] or when the task is removed.
 */
class AnswerService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The stop path returns before any channel or notification work, so stopping never posts a
    // notification.
    if (intent?.action == ACTION_STOP) {
      stopForegroundCompat(); stopSelf(); return START_NOT_STICKY
    }
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Channels exist only from API 26, and the channel is created once; later starts reuse it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL, "Answers in progress", NotificationManager.IMPORTANCE_LOW)
          .apply {
            description = "Shown while Valvovik finishes an answer after you leave the app."
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
          })
    }
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      Notification.Builder(this, CHANNEL) else Notification.Builder(this)
    val notification = builder
      .setContentTitle("Valvovik is finishing your answer")
      .setContentText("It stops by itself when the answer is ready.")
      .setSmallIcon(applicationInfo.icon)
      .setOngoing(true)
      .setCategory(Notification.CATEGORY_PROGRESS)
      .setVisibility(Notification.VISIBILITY_SECRET)
      .build()
    // From API 34 the special-use type is passed explicitly; earlier versions use the two-argument
    // call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    running = true
    // START_NOT_STICKY: if the system kills the process, the service is not restarted on its own.
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    stopForegroundCompat(); stopSelf()
  }

  override fun onDestroy() { running = false; super.onDestroy() }

  private fun stopForegroundCompat() {
    running = false
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  companion object {
    const val ACTION_STOP = "xyz.valvovik.device.STOP_ANSWER"
    const val CHANNEL = "valvovik_answers"
    const val NOTIFICATION_ID = 4201
    @Volatile var running = false
  }
}
