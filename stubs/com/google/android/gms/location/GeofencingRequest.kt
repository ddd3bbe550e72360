// Stand-in for Google Play Services, a device service no reachable registry serves.
package com.google.android.gms.location

class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
    class Builder {
        private val geofences = mutableListOf<Geofence>()
        /**
         * This stub defaults to enter and exit, while Play Services defaults to enter and dwell.
         */
        private var initialTrigger = INITIAL_TRIGGER_ENTER or INITIAL_TRIGGER_EXIT

        fun setInitialTrigger(initialTrigger: Int) = apply { this.initialTrigger = initialTrigger }

        fun addGeofence(geofence: Geofence) = apply { geofences.add(geofence) }

        fun build(): GeofencingRequest {
            require(geofences.isNotEmpty()) { "No geofence has been added to this request" }
            return GeofencingRequest(geofences.toList(), initialTrigger)
        }
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
        const val INITIAL_TRIGGER_EXIT = 2
    }
}
