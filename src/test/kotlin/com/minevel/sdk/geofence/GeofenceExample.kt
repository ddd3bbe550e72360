package com.minevel.sdk.geofence

import android.Manifest
import android.location.Location
import app.geofence.GeofenceStorage
import com.google.android.gms.location.Geofence
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does the host app's part: binds the service, sends the config named by -Dconfig (default: the
 * sample beside this class), loads it again, then enters the first geofence in Play Services' place.
 * Run with `mvn -q test -Dtest=GeofenceExample -Dconfig=FILE`; the normal test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class GeofenceExample {
    @Test
    fun run() {
        val host = TestHost(print = true)
        // Without this permission, registering the config fails.
        shadowOf(host.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        println("isPlayServiceAvailable: ${host.service.isPlayServiceAvailable()}")

        // -Dconfig wins; otherwise the sample resource is read, and !! stops the run if it is
        // missing.
        val config = System.getProperty("config")?.let { File(it).readText() }
            ?: javaClass.getResource("geofence-example.json")!!.readText()
        val first = JSONObject(config).getJSONObject("geofencing").getJSONArray("geofences").getJSONObject(0)
        host.service.updateGeofences(config)
        val storage = GeofenceStorage(host.context)
        // updateGeofences saves later, so wait for the first id to reach storage before loading.
        host.waitFor { storage.loadGeofences().orEmpty().any { it.id == first.getInt("id") } }
        host.service.loadGeofences()

        val centre = Location("gps").apply {
            latitude = first.getDouble("latitude")
            longitude = first.getDouble("longitude")
            time = System.currentTimeMillis()
        }
        // Broadcast in Play Services' place, at the first geofence's exact centre.
        host.context.sendBroadcast(
            host.transition(Geofence.GEOFENCE_TRANSITION_ENTER, centre, first.getInt("id").toString())
        )
        // Enter ends in a flush, so once it appears every event has been printed.
        host.waitFor { TestHost.FLUSH in host.names() }
    }
}
