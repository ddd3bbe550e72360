// Stand-in for Google Play Services, a device service no reachable registry serves.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getGeofencingClient(context: Context) = GeofencingClient(context.applicationContext)
}
