// Stand-in for Google Play Services, a device service no reachable registry serves.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("status $statusCode")
