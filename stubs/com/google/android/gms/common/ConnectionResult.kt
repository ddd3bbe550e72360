// Stand-in for Google Play Services, a device service no reachable registry serves.
package com.google.android.gms.common

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
    }
}
