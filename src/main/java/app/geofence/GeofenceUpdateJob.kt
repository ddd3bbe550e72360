/*
 * Reads the geofencing.geofences array from a configuration object, builds a CircularGeofence from
 * each valid entry and passes the list to GeofenceManager. The list is saved through the manager's
 * storage only when setupGeofences reports a change. A missing geofencing or geofences section
 * yields an empty list, and that empty list is still passed to setupGeofences.
 */
package app.geofence

import com.minevel.common.MinevelLogger.Loggers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This class parses geofence settings from a configuration JSON object and applies them.
 */
internal class GeofenceUpdateJob (
    private val jsonObject: JSONObject,
    private val manager: GeofenceManager,
) {

    fun run() {
        val geofencingJson = jsonObject.optJSONObject("geofencing")
        val geofences = mutableListOf<CircularGeofence>()
        if (geofencingJson != null) {
            val arr = geofencingJson.optJSONArray("geofences") ?: JSONArray()

            for (i in 0 until arr.length()) {
                val geofenceJson: JSONObject
                try {
                    // An element that is not a JSON object is logged and skipped, and parsing
                    // continues with the next index.
                    geofenceJson = arr.getJSONObject(i)
                } catch (th: JSONException) {
                    Loggers.e(th, "Failed to parse json to circular geofence: %d", i, jsonObject)
                    continue
                }
                // Entries that lack id, name, latitude, longitude or radius, or hold them as the
                // wrong type, become null and are left out.
                val geofence = try {
                    CircularGeofence(
                        geofenceJson.getInt("id"),
                        geofenceJson.getString("name"),
                        geofenceJson.getDouble("latitude"),
                        geofenceJson.getDouble("longitude"),
                        geofenceJson.getInt("radius")
                    )
                } catch (th: Throwable) {
                    Loggers.d(th, "convert CircularGeofence failed: %s", geofenceJson)
                    null
                }
                geofence?.let { geofences.add(it) }
            }
        }

        // Saving only after a true result keeps the stored list in step with what the manager
        // actually applied.
        if (manager.setupGeofences(geofences)) {
            manager.storage.saveGeofences(geofences)
        } else {
            Loggers.d("update geofences but not changed: %s", geofences)
        }
    }
}
