/*
 * Exposes geofence operations to bound clients through an IGeofenceService binder. onCreate builds
 * a GeofenceManager around the Play services geofencing client and the IO dispatcher. The binder
 * methods read that manager and start sync or update jobs on its dispatcher, so they do nothing
 * until onCreate has run. Binding only succeeds for one intent action.
 */
package com.minevel.sdk.geofence

import android.app.Service
import android.content.Intent
import android.os.IBinder

import app.geofence.GeofenceManager
import app.geofence.GeofenceSyncJob
import app.geofence.GeofenceUpdateJob

import com.minevel.common.MinevelLogger
import com.minevel.common.CoreSdkManager
import com.minevel.common.ICoreSdk
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class GeofenceService : Service() {

    @JvmField
    var geofenceManager: GeofenceManager? = null

    override fun onCreate() {
        super.onCreate()
        MinevelLogger.Loggers.d("onCreate")

        val client = LocationServices.getGeofencingClient(this)
        geofenceManager = GeofenceManager(this, client, Dispatchers.IO)
    }

    override fun onDestroy() {
        super.onDestroy()
        MinevelLogger.Loggers.d("onDestroy")
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Any other action, including a null intent, gets a null binder, so the bind is refused.
        return if (intent?.action == "com.minevel.sdk.geofence.GeofenceService_BIND") {
            MinevelLogger.Loggers.d("onBind")
            binder
        } else {
            MinevelLogger.Loggers.d("bind but invalid action: %s", intent?.action)
            null
        }
    }

    @JvmField
    val binder = object : IGeofenceService.Stub() {
        override fun setCoreSdk(sdk: ICoreSdk) {
            CoreSdkManager.get().updateCoreSdk(sdk)
        }

        override fun isPlayServiceAvailable(): Boolean {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                this@GeofenceService
            ) == ConnectionResult.SUCCESS
        }

        override fun loadGeofences() {
            MinevelLogger.Loggers.d("load geofences")
            // Returns without starting a job when the manager has not been created yet.
            val manager = geofenceManager ?: return
            CoroutineScope(manager.dispatcher).launch {
                GeofenceSyncJob(manager).sync()
            }
        }

        override fun updateGeofences(geofences: String?) {
            val manager = geofenceManager ?: return
            // A null string becomes an empty JSONObject. A string that is not valid JSON makes the
            // JSONObject constructor throw here, on the calling thread, before any job is
            // launched.
            val jsonObject = if (geofences == null) JSONObject() else JSONObject(geofences)
            CoroutineScope(manager.dispatcher).launch {
                GeofenceUpdateJob(jsonObject, manager).run()
            }
        }
    }
}
