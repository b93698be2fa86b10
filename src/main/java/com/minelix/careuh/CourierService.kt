/*
 * A foreground service that polls every POLL_MS for as long as it runs. Each poll posts the online
 * flag and the last known position to /online, reads the open jobs, and posts one new-order
 * notification for each job whose uuid is not yet in Prefs.seenJobs. onStartCommand enters the
 * foreground and starts at most one loop, which runs on a main-dispatcher scope. onDestroy cancels
 * that scope, and the cancelled scope ends the loop.
 */
package com.minelix.careuh

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

// Servis latar depan selama online: kirim posisi + cek order baru tiap 15 detik, walau layar mati.
class CourierService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loop: kotlinx.coroutines.Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command and before the loop check, because a service started
        // through startForegroundService must call startForeground soon after it starts.
        startForeground(Notifs.ID_ONLINE, Notifs.onlineNotification(this, "Menunggu order di sekitar Anda"))
        // start() comes on every refresh; only one loop polls at a time.
        if (loop?.isActive != true) loop = scope.launch {
            while (isActive) {
                // A failing round, such as an ApiException from a lost connection or a 401, is
                // dropped here. The loop still waits POLL_MS and tries again.
                runCatching { round() }
                delay(POLL_MS)
            }
        }
        return START_STICKY
    }

    /** One poll: sends the position as setOnline does, then alerts once for each job not seen yet. */
    suspend fun round() {
        val api = Api(this)
        val body = JSONObject().put("online", true)
        // Without a known position the body carries only online=true.
        MainViewModel.lastLocation(this)?.let { (lat, lng) -> body.put("lat", lat).put("lng", lng) }
        api.obj("POST", "/online", body)
        val jobs = MainViewModel.jobs(api.arr("/jobs"))
        val prefs = Prefs(this)
        val seen = prefs.seenJobs
        // For example, with seen = {a} and open jobs a and b, only b is announced and {a, b} is
        // saved. On the next round nothing is fresh, and nothing is written.
        val fresh = jobs.filter { it.uuid !in seen }
        for (j in fresh) Notifs.newOrder(this, "Order baru: ${j.pickupName} → ${j.dropoffName}", "Ongkir ${rp(j.fee)} • ${j.distanceKm} km")
        if (fresh.isNotEmpty()) prefs.seenJobs = seen + fresh.map { it.uuid }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val POLL_MS = 15_000L

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, CourierService::class.java))

        fun stop(context: Context) {
            context.stopService(Intent(context, CourierService::class.java))
        }
    }
}
