/*
 * Tests for the background paths: CourierService's poll, and PushService's token and message
 * handling. Each runs against a fresh CourierServer that holds the first two stub jobs, with
 * notification and location permissions granted and the courier signed in. orders turns the
 * notifications posted on the orders channel into "title | text" strings, which the assertions
 * compare.
 */
package com.minelix.careuh

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.minelix.careuh.stub.CourierServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 12 and 13: CourierService while online, and push. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private lateinit var server: CourierServer
    private val courier get() = server.couriers.getValue(PHONE)

    @Before fun setUp() {
        server = startServer(stubJobs(2))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        signIn()
    }

    @After fun tearDown() = server.stop()

    private fun orders() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == Notifs.CH_ORDERS }
        .map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }

    @Test fun courierServiceSendsThePositionAndAlertsOnceForEachNewJob() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.9; longitude = 107.6; time = 1 })
        // startCommand runs onStartCommand, which is where the service enters the foreground. The
        // test then calls round directly to step one poll at a time.
        val controller = Robolectric.buildService(CourierService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertEquals(Notifs.CH_ONLINE, shadowOf(service).lastForegroundNotification.channelId)
        runBlocking { service.round() }
        assertEquals(-6.9, courier.lat!!, 1e-9)
        // There are two open jobs and nothing seen yet, so there are two notifications. Each one
        // shows the pickup and dropoff names, the fee through rp and the distance in km.
        assertEquals(setOf("Order baru: Warung Nasi Bu Imas → Rina | Ongkir Rp 12.500 • 2.3 km",
            "Order baru: Toko Kue Sari → Dedi | Ongkir Rp 15.000 • 3.4 km"), orders().toSet())
        // Both uuids are now in seenJobs, so a second round adds no notification.
        runBlocking { service.round() }
        assertEquals(2, orders().size)
        // The third stub job is the only unseen one, so the count rises by exactly one.
        server.jobs += stubJobs(3).getJSONObject(2)
        runBlocking { service.round() }
        assertEquals(3, orders().size)
        CourierService.stop(app)
        assertEquals(CourierService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
    }

    @Test fun newPushTokenIsStoredAndUploadedWithASession() {
        // The token is stored at once but uploaded in the background. The test therefore waits up
        // to five seconds of real time for the server to receive it.
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-1")
        assertEquals("fcm-1", Prefs(app).pushToken)
        val end = System.currentTimeMillis() + 5_000
        while (courier.pushToken == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("fcm-1", courier.pushToken)
    }

    @Test fun pushAlertTakesDataThenNotificationFieldsThenFallbacks() {
        val push = Robolectric.buildService(PushService::class.java).create().get()
        // "gcm.n.e" set to "1" makes RemoteMessage expose a notification part built from
        // gcm.n.title and gcm.n.body.
        val notification = Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", "N"); putString("gcm.n.body", "n") }
        // The three messages carry both parts, then the notification part only, then nothing. The
        // expected results show that data fields win, notification fields come next, and the fixed
        // texts are used when neither is present.
        push.onMessageReceived(RemoteMessage(Bundle(notification).apply { putString("title", "D"); putString("body", "d") }))
        push.onMessageReceived(RemoteMessage(notification))
        push.onMessageReceived(RemoteMessage(Bundle()))
        assertEquals(setOf("D | d", "N | n", "Order baru CAREUH | Buka app untuk melihat order"), orders().toSet())
    }

    @Test fun pushPostsNothingWithoutTheNotificationPermission() {
        // With the permission denied, even the fallback alert is not posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle()))
        assertTrue(orders().isEmpty())
    }
}
