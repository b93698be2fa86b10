/*
 * Maps one delivery job from a JSON object into an immutable value. Required fields are read with
 * getters that throw JSONException when a key is missing, and the optional ones fall back to
 * defaults.
 */
package com.minelix.careuh

import org.json.JSONObject

/**
 * Money fields are whole Longs while distances stay Doubles. pickupDistanceKm is the only nullable
 * number.
 */
data class Job(
    val uuid: String,
    val status: String,
    val pickupName: String,
    val pickupPhone: String?,
    val pickupAddress: String?,
    val pickupLat: Double,
    val pickupLng: Double,
    val dropoffName: String,
    val dropoffPhone: String,
    val dropoffAddress: String,
    val dropoffLat: Double,
    val dropoffLng: Double,
    val distanceKm: Double,
    val fee: Long,
    val goodsAmount: Long,
    val collectAmount: Long,
    val pickupDistanceKm: Double?,
    val items: String?,
    val deliveredAt: String?,
    val createdAt: String,
) {
    companion object {
        /**
         * A missing uuid or dropoffLat aborts the whole parse. The amount fields are read as
         * doubles and truncated toward zero, so 12500.9 becomes 12500 and an absent key becomes 0.
         * isNull is true for both a missing key and JSON null, and a missing createdAt becomes an
         * empty string.
         */
        fun from(j: JSONObject) = Job(
            uuid = j.getString("uuid"),
            status = j.getString("status"),
            pickupName = j.getString("pickupName"),
            pickupPhone = j.optStringOrNull("pickupPhone"),
            pickupAddress = j.optStringOrNull("pickupAddress"),
            pickupLat = j.getDouble("pickupLat"),
            pickupLng = j.getDouble("pickupLng"),
            dropoffName = j.getString("dropoffName"),
            dropoffPhone = j.getString("dropoffPhone"),
            dropoffAddress = j.getString("dropoffAddress"),
            dropoffLat = j.getDouble("dropoffLat"),
            dropoffLng = j.getDouble("dropoffLng"),
            distanceKm = j.optDouble("distanceKm", 0.0),
            fee = j.optDouble("fee", 0.0).toLong(),
            goodsAmount = j.optDouble("goodsAmount", 0.0).toLong(),
            collectAmount = j.optDouble("collectAmount", 0.0).toLong(),
            pickupDistanceKm = if (j.isNull("pickupDistanceKm")) null else j.getDouble("pickupDistanceKm"),
            items = j.optStringOrNull("items"),
            deliveredAt = j.optStringOrNull("deliveredAt"),
            createdAt = j.optString("createdAt"),
        )
    }
}

/** Null for a missing key and for JSON null, where optString would give "" or "null". */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
