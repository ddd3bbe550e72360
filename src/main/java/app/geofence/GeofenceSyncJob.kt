package app.geofence

/**
 * Synchronizes geofences by retrieving persisted geofences and delegating
 * the final reconciliation to [GeofenceManager].
 */
class GeofenceSyncJob(private val manager: GeofenceManager) {
    fun sync() {
        // Nothing happens when storage holds no saved list; an empty list still reaches
        // setupGeofences.
        manager.storage.loadGeofences()?.let {
            manager.setupGeofences(it)
        }
    }
}
