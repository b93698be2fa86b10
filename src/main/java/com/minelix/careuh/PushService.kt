/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed device token is saved in Prefs and, when
 * a session token exists, posted to the server in the background. Each incoming message becomes a
 * new-order notification.
 */
package com.minelix.careuh

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

// Menerima push FCM dan menampilkan notifikasi order.
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val prefs = Prefs(this)
        prefs.pushToken = token
        // Without a session, the push token is only kept locally.
        if (prefs.token != null) {
            CoroutineScope(Dispatchers.IO).launch {
                // Any exception from the request is discarded, so a failed upload is not retried
                // here.
                runCatching {
                    Api(this@PushService).obj(
                        "POST", "/push-token",
                        JSONObject().put("token", token)
                    )
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data-payload values take priority over notification fields, with fixed fallback text
        // when both are missing.
        val title = message.data["title"]
            ?: message.notification?.title ?: "Order baru CAREUH"
        val body = message.data["body"]
            ?: message.notification?.body ?: "Buka app untuk melihat order"
        Notifs.newOrder(this, title, body)
    }
}
