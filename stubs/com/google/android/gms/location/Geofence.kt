// Stand-in for Google Play Services, a device service no reachable registry serves.
package com.google.android.gms.location

interface Geofence {
    val requestId: String

    class Builder {
        private var requestId: String? = null
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        /**
         * Defaults to never expiring, whereas Play Services' build throws when no expiration
         * duration was set.
         */
        private var expirationDuration = NEVER_EXPIRE
        /**
         * Here build accepts 0, whereas Play Services throws when no transition types were set.
         */
        private var transitionTypes = 0

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }

        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }

        fun setExpirationDuration(durationMillis: Long) = apply { expirationDuration = durationMillis }

        fun setTransitionTypes(transitionTypes: Int) = apply { this.transitionTypes = transitionTypes }

        /** Throws IllegalArgumentException for a geofence the device can't hold. */
        fun build(): Geofence {
            val id = requestId
            require(!id.isNullOrEmpty()) { "Request ID not set" }
            require(radius > 0f) { "Invalid radius: $radius" }
            require(latitude in -90.0..90.0) { "Invalid latitude: $latitude" }
            require(longitude in -180.0..180.0) { "Invalid longitude: $longitude" }
            return CircularRegion(id, latitude, longitude, radius, expirationDuration, transitionTypes)
        }
    }

    companion object {
        const val NEVER_EXPIRE = -1L
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
    }
}

internal data class CircularRegion(
    override val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val expirationDuration: Long,
    val transitionTypes: Int
) : Geofence

/** A geofence named in a transition, known by its request id alone. */
internal data class TriggeredGeofence(override val requestId: String) : Geofence
