/*
 * Turns a platform geofencing event into analytics events. Transitions other than enter or exit
 * are dropped at once. Otherwise it loads the saved geofence list on the IO dispatcher and matches
 * each triggering geofence's request id against the stored id as a string. For each match it logs
 * an enter or exit event carrying the triggering location and the stored geofence details, then
 * flushes once at the end.
 */
package app.geofence.event

import android.content.Context
import app.geofence.GeofenceStorage
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.CoreSdkManager
import com.minevel.sdk.geofence.GeofenceBroadcastReceiver
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GeofenceEventHandler(
    val event: GeofencingEvent,
    val geofences: List<Geofence>,
    val context: Context,
    val receiver: GeofenceBroadcastReceiver,
) {
    suspend fun process() {
        Loggers.d("Start processing geofencing event: %s, %d", geofences, event.geofenceTransition)
        // Other transitions return before the storage read and the flush, so nothing is logged or
        // flushed for them.
        if (event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER && event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return
        }

        // If this is null, every geofence goes unmatched and only warnings are written, but the
        // flush still runs.
        val cachedGeofences = withContext(Dispatchers.IO) {
            GeofenceStorage(context).loadGeofences()
        }

        geofences.forEach { geofence ->
            val matched = cachedGeofences?.find { it.id.toString() == geofence.requestId }

            if (matched == null) {
                Loggers.w("No matched geofence in local storage for id: %s", geofence.requestId)
                return@forEach
            }

            // first: event name to log, second: transition name for the log line
            val eventName = when (event.geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> "geofence_enter" to "GEOFENCE_TRANSITION_ENTER"
                Geofence.GEOFENCE_TRANSITION_EXIT -> "geofence_exit" to "GEOFENCE_TRANSITION_EXIT"
                else -> "" to ""
            }

            runCatching {
                // A missing triggering location skips this geofence silently, with no event and no
                // warning.
                event.triggeringLocation?.let { location ->
                    Loggers.d(
                        "Receive %s triggered by geofence: %d | %s",
                        eventName.second,
                        matched.id,
                        matched.name
                    )
                    val params = JSONObject().apply {
                        put("latitude", location.latitude)
                        put("longitude", location.longitude)
                        put("altitude", location.altitude)
                        put("accuracy", location.accuracy)
                        put("speed", location.speed)
                        // Converts milliseconds to whole seconds, for example 12345678 becomes
                        // 12345.
                        put("timestamp", location.time / 1000)
                        // Joins id, latitude, longitude and radius with pipes, for example id 7 at
                        // 1.5, 2.5 with radius 100 gives "7|1.5|2.5|100".
                        put("geofence_config", "${matched.id}|${matched.latitude}|${matched.longitude}|${matched.radius}")
                        put("geofence_id", matched.id)
                        put("geofence_name", matched.name)
                        put("geofence_latitude", matched.latitude)
                        put("geofence_longitude", matched.longitude)
                        put("geofence_radius", matched.radius)
                    }
                    CoreSdkManager.get().logEvent(eventName.first, params)
                }
            }.onFailure {
                Loggers.w(it, "Exception in logGeofenceTransitionEvent")
            }
        }
        Loggers.d("Before flushing geofencing events")
        // Runs once after the loop, even when no geofence matched.
        CoreSdkManager.get().flush()
    }
}
