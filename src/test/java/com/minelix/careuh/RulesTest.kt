/*
 * Robolectric tests of the rules under the other jobs: parsing in Job.from and Me.from, the size
 * limit of Prefs.seenJobs, and the error Api raises when nothing answers. They use the shared stub
 * jobs. They start no server except one that is closed at once.
 */
package com.minelix.careuh

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: parsing, the seen-jobs store, and a server that cannot be reached. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun job() = stubJobs(1).getJSONObject(0)

    @Test fun jobFromTruncatesAmountsAndDefaultsMissingOrNullFields() {
        // A fee of 12500.9 becomes 12500, so amounts are truncated. A missing goodsAmount gives 0,
        // a missing createdAt gives "", and JSON null phone and distance fields give Kotlin null.
        val j = Job.from(job().put("fee", 12500.9).put("pickupPhone", JSONObject.NULL).put("pickupDistanceKm", JSONObject.NULL)
            .apply { remove("goodsAmount"); remove("items"); remove("createdAt") })
        assertEquals(12500L, j.fee)
        assertEquals(0L, j.goodsAmount)
        assertNull(j.pickupPhone)
        assertNull(j.pickupDistanceKm)
        assertNull(j.items)
        assertEquals("", j.createdAt)
        // uuid is the one required field: without it, Job.from throws.
        assertThrows(JSONException::class.java) { Job.from(job().apply { remove("uuid") }) }
    }

    @Test fun meFromReadsTheNestedCourierAndTopLevelTotals() {
        val courier = JSONObject().put("name", "Asep").put("phone", PHONE).put("vehicle", "Motor").put("plate", "D 1").put("online", true)
        // todayCount is absent here and reads as 0. The earnings of 25000.7 are truncated to
        // 25000.
        val idle = Me.from(JSONObject().put("courier", courier).put("activeJob", JSONObject.NULL).put("todayEarnings", 25000.7))
        assertNull(idle.activeJob)
        assertEquals(0L, idle.todayCount)
        assertEquals(25000L, idle.todayEarnings)
        assertEquals("a1f0c2d4-0001", Me.from(JSONObject().put("courier", courier).put("activeJob", job())).activeJob!!.uuid)
    }

    @Test fun seenJobsKeepTheLast200() {
        // Only the newest 200 of 250 are kept.
        Prefs(app).seenJobs = (1..250).map { "j$it" }.toSet()
        val seen = Prefs(app).seenJobs
        assertEquals(200, seen.size)
        assertTrue("j250" in seen)
        assertFalse("j1" in seen)
        Prefs(app).seenJobs = seen + (251..260).map { "j$it" }
        // The store keeps its order. 51..250 plus 251..260 makes 210 ids, and dropping the oldest
        // 10 leaves 61..260.
        assertEquals((61..260).map { "j$it" }, Prefs(app).seenJobs.toList())
    }

    @Test fun anUnreachableServerIsAnApiExceptionOfItsOwnStatus() {
        // Stopping the server frees its port, so the call finds nothing listening. Api turns that
        // into its no-answer status rather than 0 or 401.
        startServer().stop()
        val e = assertThrows(ApiException::class.java) { call("GET", "/me") }
        assertTrue(e.status != 0 && e.status != 401)
    }
}
