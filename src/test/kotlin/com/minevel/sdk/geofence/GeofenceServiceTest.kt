/*
 * Robolectric tests that drive GeofenceService through the binder a fresh TestHost gives in setUp,
 * covering the bind action, Play Services detection, saving and registering geofences from a JSON
 * config, migrating the legacy file, and turning transitions into logged events. Results are read
 * from GeofenceStorage on the same context and from the events the host's core SDK records. The
 * service finishes its work later, so each dependent check first loops waitFor. Tests that expect
 * registration call grantLocation, because the stub client refuses additions without fine
 * location.
 */
package com.minevel.sdk.geofence

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import app.geofence.CircularGeofence
import app.geofence.GeofenceStorage
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.minevel.sdk.geofence.TestHost.Companion.BIND_ACTION
import com.minevel.sdk.geofence.TestHost.Companion.FLUSH
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeofenceServiceTest {
    private lateinit var host: TestHost
    private lateinit var storage: GeofenceStorage
    private val a = CircularGeofence(1, "A", 25.03, 121.56, 200)
    private val b = CircularGeofence(2, "B", 25.04, 121.57, 300)
    /**
     * Near A; its time of 1700000000123 ms is expected back as timestamp 1700000000, in whole
     * seconds with the 123 ms dropped.
     */
    private val location = Location("gps").apply {
        latitude = 25.031
        longitude = 121.561
        time = 1700000000123
    }

    @Before
    fun setUp() {
        host = TestHost()
        storage = GeofenceStorage(host.context)
    }

    private fun grantLocation() = shadowOf(host.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Wraps entries as {"geofencing":{"geofences":[...]}}; geofences go in as their toJson object
     * and anything else as it is, so a test can mix in malformed entries.
     */
    private fun update(vararg entries: Any) = host.service.updateGeofences(
        JSONObject().put("geofencing", JSONObject().put("geofences", JSONArray(entries.map {
            if (it is CircularGeofence) it.toJson() else it
        }))).toString()
    )

    @Test
    fun onBindGivesTheBinderOnlyForTheBindAction() {
        // Built apart from TestHost so onBind can take raw intents: only BIND_ACTION gives a
        // binder, while another action or null gives null.
        val service = Robolectric.buildService(GeofenceService::class.java).create().get()
        assertNotNull(service.onBind(Intent(BIND_ACTION)))
        assertNull(service.onBind(Intent("$BIND_ACTION.OTHER")))
        assertNull(service.onBind(null))
    }

    @Test
    fun playServicesAreAvailableOnlyOnceInstalled() {
        // Robolectric's package manager starts without the Play Services package, so the stub
        // reports it missing until it is installed.
        assertFalse(host.service.isPlayServiceAvailable())
        shadowOf(host.context.packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        assertTrue(host.service.isPlayServiceAvailable())
    }

    @Test
    fun updateRegistersAndSavesThenAppliesOnlyTheChange() {
        grantLocation()
        val missingRadius = JSONObject(a.toJson().toString()).put("id", 3).apply { remove("radius") }
        val zeroRadius = CircularGeofence(4, "no area", 25.0, 121.0, 0)
        // Of five entries, the bare number 42 and the one lacking radius are dropped, and
        // zeroRadius is stored in order but not registered (the stub builder rejects radius 0);
        // one update gives one geofence_updated event.
        update(a, 42, missingRadius, b, zeroRadius)
        host.waitFor { storage.loadGeofences() == listOf(a, b, zeroRadius) }
        assertEquals(setOf(a, b), storage.getRegisteredGeofences())
        assertEquals(listOf("geofence_updated"), host.names())

        val movedB = b.copy(latitude = 25.05)
        // This config omits zeroRadius and moves B, so both the stored list and the registered set
        // must follow it.
        update(a, movedB)
        host.waitFor { storage.loadGeofences() == listOf(a, movedB) }
        assertEquals(setOf(a, movedB), storage.getRegisteredGeofences())
        assertEquals(listOf("geofence_updated", "geofence_updated"), host.names())
    }

    @Test
    fun updateWithoutLocationPermissionReportsTheFailureAndRegistersNothing() {
        // No permission is granted here, so the stub client fails with status 1004, which must
        // arrive as its constant name together with A's id.
        update(a)
        host.waitFor { "geofence_register_failed" in host.names() }
        val params = JSONObject(host.events.first { it.first == "geofence_register_failed" }.second!!)
        assertEquals("GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION", params.getString("error"))
        assertEquals(1, params.getInt("geofence_id"))
        assertTrue(storage.getRegisteredGeofences().isEmpty())
    }

    @Test
    fun loadMigratesTheLegacyFileAndRegistersItsGeofences() {
        grantLocation()
        val legacy = File(host.context.filesDir, "minevel_geofences.json")
        legacy.writeText(JSONArray().put(a.toJson()).put(b.toJson()).toString())
        host.service.loadGeofences()
        host.waitFor { storage.getRegisteredGeofences() == setOf(a, b) }
        assertFalse(legacy.exists())
        assertEquals(listOf(a, b), storage.loadGeofences())
    }

    @Test
    fun enterAndExitLogTheirEventWithParamsThenFlush() {
        // Saved but never registered, so the receiver has to resolve request id "1" from storage
        // alone.
        storage.saveGeofences(listOf(a))
        host.context.sendBroadcast(host.transition(Geofence.GEOFENCE_TRANSITION_ENTER, location, "1"))
        host.waitFor { FLUSH in host.names() }
        assertEquals(listOf("geofence_enter", FLUSH), host.names())
        JSONObject(host.events[0].second!!).run {
            assertEquals(25.031, getDouble("latitude"), 0.0)
            assertEquals(1700000000L, getLong("timestamp"))
            assertEquals("1|25.03|121.56|200", getString("geofence_config"))
            assertEquals("A", getString("geofence_name"))
            assertEquals(200, getInt("geofence_radius"))
        }

        // Cleared so that the next wait cannot be met by the first flush.
        host.events.clear()
        host.context.sendBroadcast(host.transition(Geofence.GEOFENCE_TRANSITION_EXIT, location, "1"))
        host.waitFor { FLUSH in host.names() }
        assertEquals(listOf("geofence_exit", FLUSH), host.names())
    }

    @Test
    fun errorsAndEmptyTriggersAreDroppedAndUnknownIdsOnlyFlush() {
        storage.saveGeofences(listOf(a))
        val enter = Geofence.GEOFENCE_TRANSITION_ENTER
        // Three broadcasts, one with an error code, one with no request ids and one with an
        // unknown id, may together give exactly one flush and no other event.
        host.context.sendBroadcast(
            host.transition(enter, location, "1").putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000)
        )
        host.context.sendBroadcast(host.transition(enter, location))
        host.context.sendBroadcast(host.transition(enter, location, "99"))
        host.waitFor { FLUSH in host.names() }
        assertEquals(listOf(FLUSH), host.names())
    }
}
