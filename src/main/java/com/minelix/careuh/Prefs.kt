/*
 * Keeps the session token, online flag, push token and seen job IDs in one private
 * SharedPreferences file. Getters reread the file on each access, and setters save with apply().
 * Seen IDs are stored as one newline-joined string.
 */
package com.minelix.careuh

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("careuh", Context.MODE_PRIVATE)

    /**
     * Setting null removes the stored key.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var online: Boolean
        get() = sp.getBoolean("online", false)
        set(v) = sp.edit().putBoolean("online", v).apply()

    var pushToken: String?
        get() = sp.getString("push_token", null)
        set(v) = sp.edit().putString("push_token", v).apply()

    // Job ID yg sudah pernah dilihat, urut dari yg terlama; hanya 200 terakhir yg disimpan
    var seenJobs: Set<String>
        get() = sp.getString("seen_job_ids", "")!!.split('\n').filter { it.isNotEmpty() }.toCollection(LinkedHashSet())
        set(v) = sp.edit().putString("seen_job_ids", v.toList().takeLast(200).joinToString("\n")).apply()
}
