// Stand-in for Google Play Services, a device service no reachable registry serves.
package com.google.android.gms.location

import android.content.Intent
import android.location.Location

/**
 * A transition read from plain extras, which whoever stands in the device's place puts on the
 * intent sent to the receiver.
 */
class GeofencingEvent private constructor(
    val errorCode: Int,
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>?,
    val triggeringLocation: Location?
) {
    fun hasError() = errorCode != NO_ERROR

    companion object {
        /**
         * These extra keys are this stub's own; real events arrive under other keys.
         */
        const val EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE"
        const val EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION"
        const val EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS"
        const val EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION"
        private const val NO_ERROR = -1

        /** Null when the intent carries no geofencing extras. */
        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? {
            val extras = intent.extras ?: return null
            if (listOf(EXTRA_ERROR_CODE, EXTRA_TRANSITION, EXTRA_REQUEST_IDS, EXTRA_LOCATION)
                    .none { extras.containsKey(it) }
            ) {
                return null
            }
            return GeofencingEvent(
                intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getStringArrayListExtra(EXTRA_REQUEST_IDS)?.map { TriggeredGeofence(it) },
                intent.getParcelableExtra(EXTRA_LOCATION, Location::class.java)
            )
        }
    }
}
