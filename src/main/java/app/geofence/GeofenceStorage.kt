/*
 * Persists two geofence collections in the SharedPreferences named GeofenceStorage: the full
 * configured list, kept as one JSON array string, and the registered subset, kept as a string set
 * of JSON objects. Loading the full list first moves a legacy JSON file from the app's files
 * directory into preferences, then rebuilds each entry and skips any that fail to parse. Adding
 * and removing a registered geofence read the current set, change it in memory and write the whole
 * set back. All writes go through apply(), which commits to disk asynchronously.
 */
package app.geofence

import android.content.Context
import android.content.SharedPreferences
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This class is to implement storage for geofence settings and registered geofences.
 */
internal class GeofenceStorage(private val context: Context) {

    /**
     * Each geofence is serialized with toJson and the stored array is replaced as a whole; any
     * failure is only logged, so the caller gets no signal that nothing was saved.
     */
    fun saveGeofences(geofences: List<CircularGeofence>) {
        try {
            val jsonArray = JSONArray().apply {
                geofences.forEach { put(it.toJson()) }
            }
            val text = jsonArray.toString()
            preferences
                .edit().putString(STORAGE_KEY_GEOFENCES, text).apply()

            Loggers.d("Geofence data have been stored: %s", text)
        } catch (e: Exception) {
            Loggers.e(e, "An exception occurred while saving geofencing data")
        }
    }

    fun loadGeofences(): ArrayList<CircularGeofence>? {
        // migrate the legacy geofence file into shared preferences
        try {
            // When present, the legacy file overwrites whatever array is already stored under the
            // same key and is then deleted; if deletion fails, the file is migrated again on the
            // next load.
            val legacy = File(context.filesDir, "minevel_geofences.json")
            if (legacy.exists()) {
                val legacyJson = legacy.readText()
                Loggers.d("migrate legacy file: %s", legacyJson)

                preferences.edit().putString(STORAGE_KEY_GEOFENCES, legacyJson).apply()

                when (legacy.delete()) {
                    true -> Loggers.d("delete legacy file success")
                    false -> Loggers.d("delete legacy file failed")
                }
            }
        } catch (th: Throwable) {
            Loggers.d(th, "migrate legacy file failed")
        }

        // A missing key falls back to an empty array and gives an empty list, while a stored value
        // that is not a JSON array makes the whole load return null.
        try {
            val geofences = ArrayList<CircularGeofence>()
            JSONArray(
                preferences.getString(STORAGE_KEY_GEOFENCES, JSONArray().toString())
            ).let { array ->
                for (i in 0 until array.length()) {
                    try {
                        // An element that is not a JSON object throws here and is caught below, so
                        // only that element is skipped.
                        val json = array.getJSONObject(i)
                        // A record that lacks a field or has a wrong type is dropped on its own,
                        // so one bad entry does not discard the rest.
                        val geofence = try {
                            CircularGeofence(
                                json.getInt("id"),
                                json.getString("name"),
                                json.getDouble("latitude"),
                                json.getDouble("longitude"),
                                json.getInt("radius")
                            )
                        } catch (th: Throwable) {
                            Loggers.d(th, "convert CircularGeofence failed: %s", json)
                            null
                        }

                        geofence?.let { geofences.add(it) }
                    } catch (e: JSONException) {
                        Loggers.e("An exception occurred converting string to geofence")
                    }
                }
            }

            Loggers.d("Finish loading geofences: ${geofences.size}")
            return geofences
        } catch (e: Exception) {
            Loggers.e(e, "An exception occurred while loading geofencing data")
            return null
        }
    }

    fun addRegisteredGeofence(geofence: CircularGeofence) {
        // The set removes duplicates using CircularGeofence equality, so adding a geofence equal
        // to a stored one does not create a second entry.
        val newRegistered = getRegisteredGeofences().toMutableSet().apply {
            add(geofence)
        }
        preferences
            .edit()
            .putStringSet(
                STORAGE_KEY_REGISTERED_GEOFENCES,
                newRegistered.map { it.toJson().toString() }.toSet()
            )
            .apply()

        Loggers.d("add registered geofence: %s", geofence)
    }

    fun removeRegisteredGeofence(geofence: CircularGeofence) {
        val newRegistered = getRegisteredGeofences().toMutableSet().apply {
            remove(geofence)
        }
        preferences
            .edit()
            .putStringSet(
                STORAGE_KEY_REGISTERED_GEOFENCES,
                newRegistered.map {
                    it.toJson().toString() }.toSet()
            )
            .apply()

        Loggers.d("remove registered geofence: %s", geofence)
    }

    /**
     * An empty set is written rather than the key being removed; getRegisteredGeofences returns an
     * empty set in both cases.
     */
    fun clearRegisteredGeofences() {
        preferences
            .edit()
            .putStringSet(
                STORAGE_KEY_REGISTERED_GEOFENCES,
                emptySet()
            )
            .apply()

        Loggers.d("remove all registered geofences")
    }

    /**
     * A string that is not valid JSON is caught by the outer handler, and a missing or mistyped
     * field by the inner one; either way that entry is logged and dropped. A missing key yields an
     * empty set.
     */
    fun getRegisteredGeofences(): Set<CircularGeofence> {
        return preferences.getStringSet(STORAGE_KEY_REGISTERED_GEOFENCES, emptySet())?.let { stringSet ->
            stringSet
                .mapNotNull { s ->
                    try {
                        JSONObject(s).run {
                            try {
                                CircularGeofence(
                                    getInt("id"),
                                    getString("name"),
                                    getDouble("latitude"),
                                    getDouble("longitude"),
                                    getInt("radius")
                                )
                            } catch (th: Throwable) {
                                Loggers.d(th, "convert CircularGeofence failed: %s", this)
                                null
                            }
                        }
                    } catch (th: Throwable) {
                        Loggers.d(th, "convert CircularGeofence failed: %s", s)
                        null
                    }
                }.toSet()
        } ?: emptySet()
    }

    /**
     * The preferences are fetched through SecurityUtil on each access instead of being held in a
     * field.
     */
    val preferences: SharedPreferences
        get() = SecurityUtil.getSharedPreferences(context, "GeofenceStorage")

    companion object {
        private const val STORAGE_KEY_GEOFENCES = "geofences"
        private const val STORAGE_KEY_REGISTERED_GEOFENCES = "registered_geofences"
    }
}
