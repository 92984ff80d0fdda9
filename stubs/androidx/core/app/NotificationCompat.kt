// Stand-in for androidx's NotificationCompat, which no registry here serves: each call is handed on
// to android.app.Notification.Builder, so build() returns a real Notification.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

@Suppress("DEPRECATION")
object NotificationCompat {
  const val PRIORITY_LOW = Notification.PRIORITY_LOW

  class Builder(context: Context, channelId: String) {
    /**
     * This needs API 26, whereas androidx's builder also works on older Android.
     */
    private val builder = Notification.Builder(context, channelId)

    fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
    fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
    fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
    fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
    fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
    fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
    fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
    fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) =
      apply { builder.addAction(icon, title, intent) }
    fun build(): Notification = builder.build()
  }
}
