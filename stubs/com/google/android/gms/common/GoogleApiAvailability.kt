// Stand-in for Google Play Services, a device service no reachable registry serves.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {
    /** SUCCESS when the Play Services package is installed on the device. */
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        // Unlike the real check, any version passes.
        context.packageManager.getPackageInfo(GMS_PACKAGE, 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    companion object {
        private const val GMS_PACKAGE = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
