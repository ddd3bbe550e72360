/*
 * Holds one circular region (id, name, centre and radius) and writes it out as a JSON object.
 */
package app.geofence

import org.json.JSONObject

data class CircularGeofence(
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Int
) {
    fun toJson() = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("latitude", latitude)
        put("longitude", longitude)
        put("radius", radius)
    }
}
