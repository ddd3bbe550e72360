// Stand-in for Google Play Services, a device service no reachable registry serves.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

/** Keeps the registered geofences in one registry for the process, as the device keeps them. */
class GeofencingClient internal constructor(private val context: Context) {
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Unit> {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return Task(Unit, ApiException(GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION))
        }
        synchronized(registry) {
            // There is no cap here, unlike Play Services, which fails with
            // GEOFENCE_TOO_MANY_GEOFENCES beyond 100 geofences per app.
            request.geofences.forEach { registry[it.requestId] = it to pendingIntent }
        }
        return Task(Unit, null)
    }

    fun removeGeofences(pendingIntent: PendingIntent): Task<Unit> {
        synchronized(registry) { registry.values.removeAll { it.second == pendingIntent } }
        return Task(Unit, null)
    }

    fun removeGeofences(requestIds: List<String>): Task<Unit> {
        synchronized(registry) { registry.keys.removeAll(requestIds.toSet()) }
        return Task(Unit, null)
    }

    private companion object {
        const val GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION = 1004
        val registry = mutableMapOf<String, Pair<Geofence, PendingIntent>>()
    }
}
