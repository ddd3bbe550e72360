package com.minevel.sdk.geofence

import android.content.Intent
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.GeofencingEvent
import com.minevel.common.ICoreSdk
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host app's part for the tests and the example: binds GeofenceService, hands in a core
 * SDK that records each event and flush, and sends transitions in Play Services' place.
 */
class TestHost(private val print: Boolean = false) {
    val context = RuntimeEnvironment.getApplication()
    /**
     * Recording may happen off the test thread while tests read; copy-on-write lets reads iterate
     * without locking.
     */
    val events = CopyOnWriteArrayList<Pair<String, String?>>()
    /**
     * Binds through BIND_ACTION; in one process asInterface hands back the service's own stub.
     */
    val service: IGeofenceService = IGeofenceService.Stub.asInterface(
        Robolectric.buildService(GeofenceService::class.java).create().get().onBind(Intent(BIND_ACTION))
    )

    init {
        // Given in init so no event is lost before a test's first step.
        service.setCoreSdk(object : ICoreSdk.Stub() {
            override fun logEvent(name: String, params: String?) = record(name, params)
            override fun flush() = record(FLUSH, null)
        })
    }

    private fun record(name: String, params: String?) {
        if (print) println("$name ${params.orEmpty()}")
        events.add(name to params)
    }

    fun names() = events.map { it.first }

    /**
     * With no request ids, the extra is an empty list rather than missing.
     */
    fun transition(transition: Int, location: Location, vararg requestIds: String): Intent =
        Intent(context, GeofenceBroadcastReceiver::class.java)
            .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
            .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, arrayListOf(*requestIds))
            .putExtra(GeofencingEvent.EXTRA_LOCATION, location)

    /** Runs the main looper until the condition holds; jobs hop to Dispatchers.IO and back. */
    fun waitFor(condition: () -> Boolean) {
        // Ten seconds, after which check fails and lists every event so far.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs the jobs posted back to the main thread before the condition is read.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out; events: $events" }
            Thread.sleep(10)
        }
    }

    companion object {
        const val BIND_ACTION = "com.minevel.sdk.geofence.GeofenceService_BIND"
        const val FLUSH = "flush"
    }
}
