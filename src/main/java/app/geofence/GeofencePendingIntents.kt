/*
 * Builds the broadcast PendingIntent that delivers geofence events to GeofenceBroadcastReceiver,
 * keyed by the caller's request code.
 */
package app.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.minevel.sdk.geofence.GeofenceBroadcastReceiver

internal object GeofencePendingIntents {
    @JvmStatic
    fun createPendingIntent(context: Context, requestCode: Int): PendingIntent {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        // Android 12 (API 31) and later require an explicit mutability flag; older versions
        // instead cancel any matching earlier intent and create a new one.
        val flag = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> PendingIntent.FLAG_CANCEL_CURRENT
            else -> PendingIntent.FLAG_MUTABLE
        }

        return PendingIntent.getBroadcast(context, requestCode, intent, flag)
    }
}
