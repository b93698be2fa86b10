/*
 * The courier API client: JSON over HTTP, with the saved token as a Bearer header. The base URL is
 * the system property careuh.api when set, else BuildConfig.API_BASE.
 */
package com.minelix.careuh

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** status is the HTTP status, -1 when no answer came, and 0 for a refusal made by the app itself. */
class ApiException(val status: Int, message: String) : Exception(message)

class Api(context: Context) {
    private val prefs = Prefs(context)
    private val base = System.getProperty("careuh.api") ?: BuildConfig.API_BASE

    suspend fun obj(method: String, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(send(method, path, body).ifBlank { "{}" })

    suspend fun arr(path: String): JSONArray = JSONArray(send("GET", path, null))

    private suspend fun send(method: String, path: String, body: JSONObject?): String = withContext(Dispatchers.IO) {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            prefs.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = c.responseCode
            val text = (if (status < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val msg = runCatching { JSONObject(text).getString("message") }.getOrNull()
                throw ApiException(status, msg ?: "Permintaan gagal ($status)")
            }
            text
        } catch (e: IOException) {
            throw ApiException(-1, "Tidak dapat terhubung ke server")
        } finally {
            c.disconnect()
        }
    }
}
