/*
 * Turns a geofence broadcast into a GeofencingEvent and hands the event, its triggering geofences,
 * the context and this receiver to GeofenceEventHandler. Before that it logs and drops the
 * broadcast if the context or intent is missing, the event cannot be parsed, the event carries an
 * error code, or no geofence triggered it. The checks run in that order, so the handler only sees
 * error-free events with at least one geofence.
 */
package com.minevel.sdk.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.geofence.event.GeofenceEventHandler

import com.minevel.common.MinevelLogger
import com.google.android.gms.location.GeofencingEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            MinevelLogger.Loggers.w("onReceive but invalid: %s, %s", context, intent)
            return
        }

        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent == null) {
            MinevelLogger.Loggers.w("Get geofencing event failed: %s", intent)
            return
        }

        // An error event is logged with both its code and a readable name, for example 1004 logs
        // "1004, GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION", and any code not listed falls to the
        // unknown name.
        if (geofencingEvent.hasError()) {
            // Readable name of the geofencing error code
            val msg = when (geofencingEvent.errorCode) {
                1000 -> "GEOFENCE_SERVICE_NOT_AVAILABLE"
                1001 -> "GEOFENCE_TOO_MANY_GEOFENCES"
                1002 -> "GEOFENCE_TOO_MANY_PENDING_INTENTS"
                1004 -> "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"
                1005 -> "GEOFENCE_REQUEST_TOO_FREQUENT"
                else -> "GEOFENCE_UNKNOWN_ERROR"
            }
            MinevelLogger.Loggers.e("Get geofencing event but error: %d, %s", geofencingEvent.errorCode, msg)
            return
        }

        val triggeringGeofences = geofencingEvent.triggeringGeofences
        if (triggeringGeofences.isNullOrEmpty()) {
            MinevelLogger.Loggers.e("No geofence trigger found")
            return
        }

        // The handler is launched on the main dispatcher, which queues it, so process() starts
        // only after onReceive has returned.
        CoroutineScope(Dispatchers.Main).launch {
            GeofenceEventHandler(
                geofencingEvent,
                triggeringGeofences,
                context,
                this@GeofenceBroadcastReceiver
            ).process()
        }
    }

    companion object {
        @JvmField
        var receiverCount = 0
    }
}
