/*
 * Stand-in for the courier API server that the app calls (BuildConfig.API_BASE), which can't be had
 * here: a small in-memory server on the JDK's HttpServer, written from the calls that the app makes.
 * It serves /api/courier/v1 on 127.0.0.1 and keeps couriers, sessions and jobs until it stops.
 */
package com.minelix.careuh.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/** jobs: an array in the shape that Job.from reads; open ones have the status OPEN. port 0: a free one. */
class CourierServer(jobs: JSONArray, port: Int = 0) {
    private class Refused(val status: Int, message: String) : Exception(message)

    /** profile holds name, phone, vehicle, plate and password as registered. */
    class Courier(val profile: JSONObject) {
        var online = false
        var lat: Double? = null
        var lng: Double? = null
        var pushToken: String? = null
    }

    val couriers = mutableMapOf<String, Courier>()
    private val sessions = mutableMapOf<String, Courier>()
    val jobs = MutableList(jobs.length()) { jobs.getJSONObject(it) }
    private val owners = mutableMapOf<String, Courier>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}$BASE"

    init {
        http.createContext(BASE) { ex -> synchronized(this) { answer(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun answer(ex: HttpExchange) {
        val (status, out) = try {
            200 to route("${ex.requestMethod} ${ex.requestURI.path.removePrefix(BASE)}", ex)
        } catch (e: Refused) {
            e.status to JSONObject().put("message", e.message)
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, ex: HttpExchange): Any {
        val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        if (call == "POST /register") return register(body)
        if (call == "POST /login") return login(body)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me = sessions[token] ?: throw Refused(401, "Sesi Anda berakhir, silakan masuk lagi")
        Regex("POST /jobs/([^/]+)/(accept|release|picked|delivered)").matchEntire(call)?.let {
            return move(me, it.groupValues[1], it.groupValues[2])
        }
        val mine = jobs.filter { owners[it.getString("uuid")] === me }
        val done = JSONObject().put("ok", true)
        return when (call) {
            "GET /me" -> {
                val today = mine.filter { it.optString("deliveredAt").startsWith(LocalDate.now().toString()) }
                JSONObject()
                    .put("courier", JSONObject(me.profile, arrayOf("name", "phone", "vehicle", "plate")).put("online", me.online))
                    .put("activeJob", mine.firstOrNull { it.getString("status") in ACTIVE }?.let { withDistance(it, me) } ?: JSONObject.NULL)
                    .put("todayCount", today.size)
                    .put("todayEarnings", today.sumOf { it.optLong("fee") })
            }
            "POST /online" -> {
                me.online = body.getBoolean("online")
                if (body.has("lat")) { me.lat = body.getDouble("lat"); me.lng = body.getDouble("lng") }
                done
            }
            "GET /jobs" -> JSONArray(jobs.filter { it.getString("status") == OPEN }.map { withDistance(it, me) }
                .sortedBy { it.optDouble("pickupDistanceKm", 0.0) })
            "GET /history" -> JSONArray(mine.filter { it.getString("status") == "DELIVERED" }.sortedByDescending { it.getString("deliveredAt") })
            "POST /logout" -> { sessions.remove(token); done }
            "POST /push-token" -> { me.pushToken = body.getString("token"); done }
            else -> throw Refused(404, "Alamat tidak dikenal")
        }
    }

    /** A copy of the job with pickupDistanceKm from the courier's position, when that is known. */
    private fun withDistance(j: JSONObject, me: Courier): JSONObject {
        val lat = me.lat ?: return j
        return JSONObject(j.toString()).put("pickupDistanceKm", km(lat, me.lng!!, j.getDouble("pickupLat"), j.getDouble("pickupLng")))
    }

    private fun register(b: JSONObject): JSONObject {
        if (listOf("name", "phone", "vehicle", "plate", "password").any { b.optString(it).isBlank() })
            throw Refused(400, "Nama, no. HP, kendaraan, plat dan kata sandi wajib diisi")
        if (b.getString("phone") in couriers) throw Refused(409, "No. HP sudah terdaftar")
        couriers[b.getString("phone")] = Courier(b)
        return JSONObject().put("message", "Pendaftaran berhasil. Silakan masuk.")
    }

    private fun login(b: JSONObject): JSONObject {
        val c = couriers[b.optString("phone")]
        if (c == null || c.profile.getString("password") != b.optString("password"))
            throw Refused(401, "No. HP atau kata sandi salah")
        return JSONObject().put("token", UUID.randomUUID().toString().also { sessions[it] = c })
    }

    private fun move(me: Courier, uuid: String, to: String): JSONObject {
        val j = jobs.firstOrNull { it.getString("uuid") == uuid } ?: throw Refused(404, "Order tidak ditemukan")
        val status = j.getString("status")
        val mine = owners[uuid] === me
        val allowed = when (to) {
            "accept" -> status == OPEN && jobs.none { owners[it.getString("uuid")] === me && it.getString("status") in ACTIVE }
            "release", "picked" -> mine && status == "ACCEPTED"
            else -> mine && status == "PICKED_UP"
        }
        if (!allowed) throw Refused(409, "Order ini tidak bisa diproses sekarang")
        when (to) {
            "accept" -> { owners[uuid] = me; j.put("status", "ACCEPTED") }
            "release" -> { owners.remove(uuid); j.put("status", OPEN) }
            "picked" -> j.put("status", "PICKED_UP")
            else -> j.put("status", "DELIVERED").put("deliveredAt", LocalDateTime.now().toString())
        }
        return j
    }

    companion object {
        const val BASE = "/api/courier/v1"
        const val OPEN = "OPEN"
        val ACTIVE = setOf("ACCEPTED", "PICKED_UP")

        /** Great-circle distance, rounded to 0.1 km. */
        fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val r = Math::toRadians
            val h = sin(r(lat2 - lat1) / 2).pow(2) + cos(r(lat1)) * cos(r(lat2)) * sin(r(lng2 - lng1) / 2).pow(2)
            return (2 * 6371 * asin(sqrt(h)) * 10).roundToLong() / 10.0
        }
    }
}
