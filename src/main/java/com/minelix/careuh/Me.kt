/*
 * Builds the courier's own status from JSON. The profile sits under a nested courier object, while
 * the active job and today's totals sit at the top level.
 */
package com.minelix.careuh

import org.json.JSONObject

data class Me(
    val name: String,
    val phone: String,
    val vehicle: String,
    val plate: String,
    val online: Boolean,
    val activeJob: Job?,
    val todayCount: Long,
    val todayEarnings: Long,
) {
    companion object {
        fun from(j: JSONObject): Me {
            val courier = j.getJSONObject("courier")
            // An absent or null activeJob gives null, and any other value goes through Job.from,
            // which can throw. A missing todayCount or todayEarnings reads as 0.
            return Me(
                name = courier.getString("name"),
                phone = courier.getString("phone"),
                vehicle = courier.getString("vehicle"),
                plate = courier.getString("plate"),
                online = courier.getBoolean("online"),
                activeJob = if (j.isNull("activeJob")) null else Job.from(j.getJSONObject("activeJob")),
                todayCount = j.optLong("todayCount"),
                todayEarnings = j.optDouble("todayEarnings", 0.0).toLong(),
            )
        }
    }
}
