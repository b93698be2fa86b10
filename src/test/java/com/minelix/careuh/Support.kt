package com.minelix.careuh

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.minelix.careuh.stub.CourierServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

const val PHONE = "081234567890"
const val PASSWORD = "rahasia"

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The first n jobs of stubs/jobs.json, all open. */
fun stubJobs(n: Int = 3): JSONArray = JSONArray(File("stubs/jobs.json").readText()).let { a -> JSONArray(List(n) { a.get(it) }) }

/** Starts the stand-in server with these jobs and one registered courier, and points the app at it. */
fun startServer(jobs: JSONArray = stubJobs()) = CourierServer(jobs).also {
    // AndroidViewModelFactory keeps the first test's Application in a static: each test gets its own.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    System.setProperty("careuh.api", it.url)
    it.couriers[PHONE] = CourierServer.Courier(JSONObject().put("name", "Asep").put("phone", PHONE)
        .put("vehicle", "Motor").put("plate", "D 1234 AB").put("password", PASSWORD))
}

/** A call through the app's own Api, as the screens make it. */
fun call(method: String, path: String, body: JSONObject? = null) = runBlocking { Api(app).obj(method, path, body) }

/** Logs in through the app's Api and saves the token, as a finished login does. */
fun signIn() {
    Prefs(app).token = call("POST", "/login", JSONObject().put("phone", PHONE).put("password", PASSWORD)).getString("token")
}
