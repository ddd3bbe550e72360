/*
 * Keeps the platform's registered geofences in step with a wanted list and records each confirmed
 * change in GeofenceStorage. setupGeofences works out what changed, then calls addGeofence,
 * removeGeofence or removeGeofences. These pass requests to GeofencingClient and update storage
 * only in success listeners that run later, so storage holds only confirmed registrations.
 * Failures are logged, and failed adds are also reported as an event.
 */
package app.geofence

import android.content.Context
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.CoreSdkManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import kotlinx.coroutines.CoroutineDispatcher
import org.json.JSONObject

/**
 * Central geofence orchestration engine responsible for registering and removing geofences
 * through the Google Play Services GeofencingClient while maintaining a local cache.
 */
class GeofenceManager(
    val context: Context,
    private val geofencingClient: GeofencingClient,
    val dispatcher: CoroutineDispatcher
) {
    internal val storage = GeofenceStorage(context)

    /**
     * Determines whether full geofence resynchronization has already been performed in this process.
     */
    private companion object {
        // Lives in the companion, so every GeofenceManager in the process shares it. Only the
        // first setupGeofences call on any instance takes the full-reset branch.
        private var initialized = false
    }

    /**
     * Compares the provided geofence collection with the currently cached registrations.
     */
    fun setupGeofences(geofences: List<CircularGeofence>): Boolean {
        var shouldPromptLocationUpdate = false

        // The diff uses data class equality over all five fields. A geofence that keeps id 1 but
        // changes radius from 100 to 200 counts as both gone and new, so the old entry is removed
        // and the new one added.
        if (initialized) {
            Loggers.d("setup updated geofences: %d", geofences.size)
            val stagedGeofences = geofences.toSet()
            // Adds still waiting for their success callback are not in storage yet, so they look
            // unregistered here and are requested again.
            val registeredGeofences = storage.getRegisteredGeofences()
            registeredGeofences.forEach { existing ->
                if (!stagedGeofences.contains(existing)) {
                    removeGeofence(existing)
                    shouldPromptLocationUpdate = true
                }
            }
            geofences.forEach { new ->
                if (!registeredGeofences.contains(new)) {
                    addGeofence(new)
                    shouldPromptLocationUpdate = true
                }
            }
        } else {
            // Set before any work, so later calls take the diff branch even if the removals and
            // adds below fail.
            initialized = true
            Loggers.d("setup all geofences: %d", geofences.size)
            val existing = storage.getRegisteredGeofences()
            // Clears everything storage lists by request id, then adds the whole list; none of
            // these tasks is awaited.
            removeGeofences(existing)
            geofences.forEach { addGeofence(it) }
            // True here even for an empty list, so the first call always reports an update.
            shouldPromptLocationUpdate = true
        }

        if (shouldPromptLocationUpdate) {
            CoreSdkManager.get().logEvent("geofence_updated")
        }

        // True means changes were requested, not that the platform accepted them.
        return shouldPromptLocationUpdate
    }

    /**
     * Registers a single geofence with the platform.
     */
    fun addGeofence(
        geofence: CircularGeofence
    ) {
        // Any builder exception is logged and the geofence is skipped without touching storage;
        // the elvis return ends the method.
        val googleGeofence = try {
            // The id as a string becomes the request id that removeGeofences and
            // GeofenceEventHandler match against.
            Geofence.Builder()
                .setRequestId(geofence.id.toString())
                .setCircularRegion(
                    geofence.latitude,
                    geofence.longitude,
                    geofence.radius.toFloat()
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(
                    Geofence.GEOFENCE_TRANSITION_ENTER
                            or Geofence.GEOFENCE_TRANSITION_EXIT
                )
                .build()
        } catch (e: Exception) {
            Loggers.e(e, "Exception occurred when converting CircularGeofence to Geofence: %s", geofence)
            null
        } ?: return
        onGeofenceCreationSuccess(googleGeofence, geofence)
    }

    /**
     * Invoked when the Geofence object has successfully been created.
     */
    private fun onGeofenceCreationSuccess(geofence: Geofence, circularGeofence: CircularGeofence) = runCatching {
        // With INITIAL_TRIGGER_ENTER, the platform fires an enter transition at once if the device
        // is already inside the region when it is added.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofence(geofence)
            .build()

        // runCatching only catches exceptions thrown by this call itself; task failures arrive
        // through the failure listener instead.
        geofencingClient.addGeofences(
            request,
            GeofencePendingIntents.createPendingIntent(context, circularGeofence.id)
        ).addOnSuccessListener {
            Loggers.d("Geofence has been registered successfully: %s", geofence)
            storage.addRegisteredGeofence(circularGeofence)
        }.addOnFailureListener {
            onAddGeofenceFailure(geofence, circularGeofence, it)
        }
    }.onFailure {
        Loggers.e(it, "add geofence exception: %s", geofence)
    }

    /**
     * Handles failure following an attempt to add a Geofence object.
     */
    private fun onAddGeofenceFailure(geofence: Geofence, circularGeofence: CircularGeofence, exception: Exception) {
        Loggers.e(exception, "Failed to add geofence: %s", geofence)

        // Non-ApiException failures get code 0 and fall to the unknown label, as does any unlisted
        // code such as 1003.
        val errorCode = if (exception is ApiException) exception.statusCode else 0
        val errorStr = when (errorCode) {
            1000 -> "GEOFENCE_SERVICE_NOT_AVAILABLE"
            1001 -> "GEOFENCE_TOO_MANY_GEOFENCES"
            1002 -> "GEOFENCE_TOO_MANY_PENDING_INTENTS"
            1004 -> "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"
            1005 -> "GEOFENCE_REQUEST_TOO_FREQUENT"
            else -> "GEOFENCE_UNKNOWN_ERROR"
        }

        // Reported once per failed geofence. Storage is unchanged, so the next diff still treats
        // it as unregistered.
        CoreSdkManager.get().logEvent(
            "geofence_register_failed",
            JSONObject()
                .put("geofence_id", circularGeofence.id)
                .put("geofence_name", circularGeofence.name)
                .put("error", errorStr)
        )
    }

    /**
     * Deregisters an individual geofence from the platform.
     */
    fun removeGeofence(geofence: CircularGeofence) {
        runCatching {
            // Removes through the pending intent built for this id, not by request id as
            // removeGeofences does.
            geofencingClient.removeGeofences(
                GeofencePendingIntents.createPendingIntent(
                    context,
                    geofence.id
                )
            ).addOnSuccessListener {
                Loggers.d("Geofence have been successfully removed: %s", geofence)
                // Only a confirmed removal drops the stored entry. After a failure the entry
                // stays, and the next diff still counts it as registered.
                storage.removeRegisteredGeofence(geofence)
            }.addOnFailureListener {
                onRemoveGeofenceFailure(geofence, it)
            }
        }.onFailure {
            Loggers.e(it, "remove geofence exception: %s", geofence)
        }
    }

    /**
     * Handles failure following an attempt to remove a Geofence object.
     */
    private fun onRemoveGeofenceFailure(geofence: CircularGeofence, exception: Exception) {
        Loggers.e(exception, "Exception occurred when removing geofence: %s", geofence)
    }

    /**
     * Deregisters all supplied geofences.
     */
    fun removeGeofences(geofences: Set<CircularGeofence>) {
        if (geofences.isEmpty()) {
            Loggers.d("deregister geofences but empty")
            return
        }
        val ids = geofences.map { it.id.toString() }
        runCatching {
            // The platform removes by the id strings set as request ids in addGeofence; storage
            // entries go only on success.
            geofencingClient.removeGeofences(ids).addOnSuccessListener {
                Loggers.d("Geofences have been successfully removed: %s", ids)
                geofences.forEach { storage.removeRegisteredGeofence(it) }
            }.addOnFailureListener {
                onRemoveGeofencesFailure(ids, it)
            }
        }.onFailure {
            Loggers.e(it, "remove geofences exception: %s", ids)
        }
    }

    /**
     * Handles failure following an attempt to remove a set of geofences.
     */
    private fun onRemoveGeofencesFailure(ids: List<String>, exception: Exception) {
        Loggers.e(exception, "Exception occurred when removing geofences: %s", ids)
    }
}
