/*
 * UI tests that drive MainActivity under Robolectric against a CourierServer made fresh for each
 * test. Each test sets up state directly, through the shared helpers or Prefs, then launches the
 * activity. It checks both the screen and the server's records. The Compose main clock is never
 * auto-advanced, so every wait goes through see, which steps real time, the main looper and
 * Compose frames until a text appears or disappears. click waits the same way before it clicks.
 */
package com.minelix.careuh

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.minelix.careuh.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Jobs 1–11, through MainActivity as the launcher opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AppTest {
    /**
     * The rule is empty because each test starts its own ActivityScenario.
     */
    @get:Rule val ui = createEmptyComposeRule()
    private lateinit var server: CourierServer
    /**
     * This is looked up on each read, so it always reaches the current test's server. getValue
     * throws if PHONE is not registered there.
     */
    private val courier get() = server.couriers.getValue(PHONE)

    @Before fun setUp() { server = startServer() }
    @After fun tearDown() = server.stop()

    // Home's spinner never lets Compose idle, so frames are stepped by hand.
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { ui.mainClock.autoAdvance = false }

    /** Waits in real time (waitUntil counts Robolectric's clock) while the server answers. */
    private fun see(text: String, shown: Boolean = true) {
        // The five-second limit is wall-clock time. When it passes, check throws an
        // IllegalStateException that names the text.
        val end = System.currentTimeMillis() + 5_000
        // The loop exits as soon as any node containing the text exists when shown is true, or as
        // soon as none exists when shown is false.
        while (ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() != shown) {
            check(System.currentTimeMillis() < end) { "'$text' shown: ${!shown}" }
            // Sleeping gives the server thread time to answer. Idling the looper then runs the
            // callbacks that those answers posted.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            // Compose's global snapshot observer is bound to the first test's main thread dispatcher.
            Snapshot.sendApplyNotifications()
            ui.mainClock.advanceTimeByFrame()
        }
    }

    /**
     * index picks among all nodes whose text contains the given text. The wait only makes sure at
     * least one exists, so a higher index needs that many matches.
     */
    private fun click(text: String, index: Int = 0) = see(text).also { ui.onAllNodesWithText(text, substring = true)[index].performClick() }

    /** Lets the screen's 15 s refresh come round. */
    private fun nextRefresh() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))

    /** Online at Apotek Sehat's door. */
    private fun online() {
        // These fields are set on the server's record, not through /online. With lat set, the
        // server also adds pickup distances to GET /jobs.
        courier.online = true; courier.lat = -6.8990; courier.lng = 107.6040
    }

    private fun accepted(): String {
        signIn(); online()
        // This accepts the first stub job through the Api. That call needs the token that signIn
        // saves, so signIn has to come first.
        return stubJobs().getJSONObject(0).getString("uuid").also { call("POST", "/jobs/$it/accept") }
    }

    /**
     * The first launch has no token and shows the login fields. After signIn, a second launch
     * opens home with the profile.
     */
    @Test fun startShowsLoginWithoutSessionAndHomeWithOne() {
        launch().use {
            ui.onNodeWithText("No. HP").assertExists()
            ui.onNodeWithText("Kata sandi").assertExists()
        }
        signIn()
        launch().use { see("Asep"); see("Motor • D 1234 AB"); see("Riwayat") }
    }

    @Test fun registerShowsServerMessageOrRefusal() {
        launch()
        click("Daftar")
        // With every field empty, the server refuses with a 400 whose message contains "wajib
        // diisi".
        click("DAFTAR")
        see("wajib diisi")
        click("OK")
        ui.onNodeWithText("Nama").performTextInput("Ujang")
        ui.onNodeWithText("No. HP").performTextInput("0812-9999-000")
        ui.onNodeWithText("Kendaraan").performTextInput("Motor")
        ui.onNodeWithText("Plat nomor").performTextInput("d 77 xy")
        ui.onNodeWithText("Kata sandi").performTextInput("abc")
        click("DAFTAR")
        see("Pendaftaran berhasil")
        // The phone is stored without dashes and the plate in upper case, so the app normalizes
        // both before sending.
        assertEquals("D 77 XY", server.couriers.getValue("08129999000").profile.getString("plate"))
    }

    @Test fun loginGoesHomeAndWrongPasswordShowsError() {
        launch()
        ui.onNodeWithText("No. HP").performTextInput("0812-3456-7890")
        ui.onNodeWithText("Kata sandi").performTextInput("salah")
        click("MASUK")
        see("kata sandi salah")
        click("OK")
        ui.onNodeWithText("Kata sandi").performTextClearance()
        ui.onNodeWithText("Kata sandi").performTextInput(PASSWORD)
        click("MASUK")
        see("Hari ini: 0 order • Rp 0")
        // This only checks that a token was saved, not its value.
        assertTrue(Prefs(app).token != null)
    }

    @Test fun goingOnlineSendsPositionAndStartsServiceAndOfflineStopsIt() {
        // Location and notification permissions, plus a last known GPS fix, let going online send
        // -6.9 to the server.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.9; longitude = 107.6; time = 1 })
        signIn()
        launch()
        click("OFFLINE")
        see("ONLINE")
        assertTrue(courier.online)
        assertEquals(-6.9, courier.lat!!, 1e-9)
        assertEquals(CourierService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        click("ONLINE")
        see("OFFLINE")
        assertEquals(false, courier.online)
        assertEquals(CourierService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun offersComeNearestFirstAndRefreshIntoEmptyAndOfflineTexts() {
        signIn(); online()
        launch()
        see("TERIMA ORDER")
        // Apotek Sehat (Rp 11.000) lies at the courier's position.
        ui.onAllNodesWithText("Ongkir", substring = true)[0].assertTextContains("Rp 11.000", substring = true)
        // The jobs are cleared and courier.online is switched on the server only. The screen picks
        // up each change after a 15 s refresh.
        server.jobs.clear()
        nextRefresh()
        see("Belum ada order di sekitar Anda")
        courier.online = false
        nextRefresh()
        see("Anda sedang offline")
    }

    @Test fun acceptingAnOfferOpensTheActiveJob() {
        signIn(); online()
        launch()
        click("TERIMA ORDER")
        see("MENUJU TITIK JEMPUT")
        see("Apotek Sehat → Ujang")
    }

    @Test fun activeJobIsPickedThenDeliveredThroughItsDialogAndRaisesToday() {
        accepted()
        launch()
        click("BARANG SUDAH DIAMBIL")
        see("SEDANG MELAYANI")
        click("SELESAI")
        click("Ya, sudah dibayar cash")
        // Rp 12.500 is the fee of the first stub job, now counted as delivered today.
        see("Hari ini: 1 order • Rp 12.500")
        assertEquals("DELIVERED", server.jobs[0].getString("status"))
    }

    @Test fun activeJobIsReleasedThroughItsDialog() {
        accepted()
        launch()
        click("Tolak / Batal Order")
        click("Ya, batalkan")
        see("TERIMA ORDER")
        // Releasing returns the job to OPEN, which is why the offer list reappears.
        assertEquals(CourierServer.OPEN, server.jobs[0].getString("status"))
    }

    @Test fun legsStartNavigationCallAndWhatsApp() {
        accepted()
        val scenario = launch()
        see("Navigasi")
        val started = mutableListOf<Intent>()
        // WA uses index 1, which selects the second node containing "WA". After each click,
        // onActivity collects the started intent, so started holds navigation, dial and WhatsApp
        // in that order.
        for ((text, i) in listOf("Navigasi" to 0, "Telepon" to 0, "WA" to 1)) {
            click(text, i)
            scenario.onActivity { started += shadowOf(it).nextStartedActivity }
        }
        assertTrue(started[0].dataString!!.endsWith("destination=-6.8915,107.6107&travelmode=driving"))
        assertEquals(Intent.ACTION_DIAL, started[1].action)
        assertEquals("tel:081220001111", started[1].dataString)
        // The WhatsApp link carries the number in 62-prefixed form and a message that starts with
        // "Halo Rina".
        assertTrue(started[2].dataString!!.startsWith("https://wa.me/6281320002222?text=Halo%20Rina"))
    }

    @Test fun historyIsReloadedOnEachTap() {
        signIn()
        launch()
        click("Riwayat")
        see("Belum ada riwayat.")
        val uuid = accepted()
        // The job is delivered through the API behind the open screen. It appears only if the
        // second tap fetches history again.
        call("POST", "/jobs/$uuid/picked"); call("POST", "/jobs/$uuid/delivered")
        click("Riwayat")
        see("Warung Nasi Bu Imas → Rina")
    }

    @Test fun logoutIsRefusedWhileAJobIsActive() {
        val uuid = accepted()
        launch()
        see("MENUJU TITIK JEMPUT")
        click("Keluar")
        see("Selesaikan order yang sedang berjalan dulu")
        click("OK")
        // The release goes straight to the server. After the refresh, home shows offers again and
        // logging out is allowed.
        call("POST", "/jobs/$uuid/release")
        nextRefresh()
        see("TERIMA ORDER")
        click("Keluar")
        see("Belum punya akun?")
        assertNull(Prefs(app).token)
    }

    @Test fun expiredSessionLogsOutWithTheServerMessage() {
        // This token is in no server session, so /me is refused with 401 and the server's "Sesi
        // Anda berakhir" message.
        Prefs(app).token = "habis"
        launch()
        see("Sesi Anda berakhir")
        see("Belum punya akun?")
        assertNull(Prefs(app).token)
    }

    @Test fun dialogClosesWithOk() {
        Prefs(app).token = "habis"
        launch()
        click("OK")
        see("Sesi Anda berakhir", shown = false)
    }
}
