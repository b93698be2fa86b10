/*
 * Holds the courier app's screen state and turns user actions into HTTP calls, then re-reads the
 * server profile so the UI shows the result. Almost every action goes through the private run
 * wrapper, which sets busy, clears the error and turns any exception into an error message.
 * refresh is the main sync: it fetches /me, loads open jobs only when needed, and starts or stops
 * CourierService to match the server's online flag. A stored token in Prefs decides whether the
 * user counts as logged in, and a 401 wipes that token locally.
 */
package com.minelix.careuh

import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val api = Api(app)
    private val prefs = Prefs(app)

    /**
     * loggedIn starts from whether a token is already stored, so a returning user skips login
     * before any network call.
     */
    private val _state = MutableStateFlow(UiState(loggedIn = prefs.token != null))
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun refresh() = viewModelScope.launch {
        if (prefs.token == null) return@launch
        try {
            val me = Me.from(api.obj("GET", "/me"))
            // Open jobs are only fetched for an online courier with no active job. Otherwise the
            // list is emptied, so after accepting a job the next refresh clears it.
            val jobs = if (me.online && me.activeJob == null) jobs(api.arr("/jobs")) else emptyList()
            prefs.online = me.online
            if (me.online) CourierService.start(getApplication()) else CourierService.stop(getApplication())
            _state.update { it.copy(loggedIn = true, me = me, jobs = jobs, error = null) }
        } catch (e: ApiException) {
            // A 401 means the stored token was rejected, so the session is dropped locally. Other
            // statuses only set the message and keep the previous data.
            if (e.status == 401) logoutLocal(e.message) else _state.update { it.copy(error = e.message) }
        }
    }

    fun login(phone: String, password: String) = run {
        // The phone number is reduced to digits, so "+62 812-34" is sent as "6281234".
        val body = JSONObject().put("phone", phone.filter { it.isDigit() }).put("password", password)
            .put("device", Build.MODEL)
        val r = api.obj("POST", "/login", body)
        prefs.token = r.getString("token")
        _state.update { it.copy(loggedIn = true, notice = null) }
        registerPush()
        // refresh launches its own coroutine and is not awaited, so busy can clear before the
        // profile arrives.
        refresh()
    }

    fun register(name: String, phone: String, vehicle: String, plate: String, password: String) = run {
        val r = api.obj(
            "POST", "/register", JSONObject()
                .put("name", name.trim()).put("phone", phone.filter { it.isDigit() })
                .put("vehicle", vehicle).put("plate", plate.trim().uppercase()).put("password", password)
        )
        _state.update { it.copy(notice = r.optString("message")) }
    }

    fun setOnline(online: Boolean) = run {
        val body = JSONObject().put("online", online)
        // Coordinates are added only when a last known fix exists. Without one, the request is
        // sent without lat/lng.
        if (online) lastLocation(getApplication())?.let { (lat, lng) -> body.put("lat", lat).put("lng", lng) }
        api.obj("POST", "/online", body)
        prefs.online = online
        if (online) { prefs.seenJobs = emptySet(); CourierService.start(getApplication()) }
        else CourierService.stop(getApplication())
        refresh()
    }

    fun accept(job: Job) =
        run { api.obj("POST", "/jobs/${job.uuid}/accept"); refresh() }

    fun release(job: Job) =
        run { api.obj("POST", "/jobs/${job.uuid}/release"); refresh() }

    fun picked(job: Job) =
        run { api.obj("POST", "/jobs/${job.uuid}/picked"); refresh() }

    fun delivered(job: Job) =
        run { api.obj("POST", "/jobs/${job.uuid}/delivered"); refresh() }

    fun loadHistory() = run {
        _state.update { it.copy(history = null) }
        val h = jobs(api.arr("/history"))
        _state.update { it.copy(history = h) }
    }

    fun logout() = run {
        // Status 0 makes run show the message without triggering a refresh.
        if (_state.value.me?.activeJob != null) throw ApiException(0, "Selesaikan order yang sedang berjalan dulu")
        // A failed server logout is ignored, and local logout still proceeds.
        runCatching { api.obj("POST", "/logout") }
        logoutLocal(null)
    }

    fun dismiss() { _state.update { it.copy(error = null, notice = null) } }

    private fun logoutLocal(message: String?) {
        CourierService.stop(getApplication())
        prefs.token = null
        prefs.online = false
        // The whole state is replaced rather than copied, so me, jobs and history are dropped.
        _state.value = UiState(loggedIn = false, error = message)
    }

    private fun registerPush() {
        runCatching {
            // The token is uploaded asynchronously once Firebase returns it. Failures at either
            // step are swallowed.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                prefs.pushToken = token
                viewModelScope.launch {
                    runCatching { api.obj("POST", "/push-token", JSONObject().put("token", token)) }
                }
            }
        }
    }

    companion object {
        fun jobs(a: JSONArray): List<Job> = (0 until a.length()).map { Job.from(a.getJSONObject(it)) }

        // Posisi terakhir yang diketahui dari GPS/jaringan — tanpa memaksa fix baru.
        fun lastLocation(context: Context): Pair<Double, Double>? = runCatching {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Takes the newer of the GPS and network fixes by timestamp. The result is null if
            // neither has one or the lookup throws, for example a SecurityException without
            // location permission.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
                ?.let { it.latitude to it.longitude }
        }.getOrNull()
    }

    private fun run(block: suspend () -> Unit) = viewModelScope.launch {
        _state.update { it.copy(busy = true, error = null) }
        try {
            block()
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.message) }
            // Status 0 marks errors raised locally, as in logout. Any other API error while logged
            // in triggers a refresh so the screen resyncs with the server.
            if (e.status != 0 && _state.value.loggedIn) refresh()
        } catch (e: Exception) {
            _state.update { it.copy(error = e.message ?: "Terjadi kesalahan") }
        } finally {
            // Runs even on failure, so busy never stays set.
            _state.update { it.copy(busy = false) }
        }
    }
}
