/*
 * Builds the app's notifications on two channels: an ongoing one shown while online and a
 * high-priority one for incoming orders. Both open MainActivity when tapped. On Android 8 and
 * later, channels with these IDs must exist for anything to appear.
 */
package com.minelix.careuh

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// Helper notifikasi: servis online + order masuk (dgn bunyi/vibrate default).

object Notifs {
    const val CH_ONLINE = "online"
    const val CH_ORDERS = "orders"
    const val ID_ONLINE = 1

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent.
     * FLAG_IMMUTABLE is required when targeting Android 12 and later.
     */
    fun openApp(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** Creates both channels (a no-op before Android 8 and once they exist) and hands the context on. */
    private fun channels(context: Context): Context {
        NotificationManagerCompat.from(context).createNotificationChannelsCompat(listOf(
            NotificationChannelCompat.Builder(CH_ONLINE, NotificationManagerCompat.IMPORTANCE_LOW).setName("Status online").build(),
            NotificationChannelCompat.Builder(CH_ORDERS, NotificationManagerCompat.IMPORTANCE_HIGH).setName("Order masuk").build(),
        ))
        return context
    }

    /** Notifikasi persistent saat online. */
    fun onlineNotification(context: Context, text: String): Notification =
        NotificationCompat.Builder(channels(context), CH_ONLINE)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("CAREUH · Anda online")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(openApp(context))
            .build()

    /** Notifikasi order masuk — prioritas tinggi + bunyi/vibrate default. */
    fun newOrder(context: Context, title: String, text: String) {
        // On API 33 and above, a missing POST_NOTIFICATIONS grant makes the call return silently,
        // so the order produces no alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val n = NotificationCompat.Builder(channels(context), CH_ORDERS)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
        try {
            // The id is the title's hash, so orders sharing a title replace one another instead of
            // stacking, while different titles stack.
            NotificationManagerCompat.from(context)
                .notify(title.hashCode(), n)
        } catch (_: SecurityException) {
            // izin dicabut runtime — abaikan
        }
    }
}
