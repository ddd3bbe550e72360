/*
 * Sends debug, warning and error messages, each with or without a throwable, to android.util.Log
 * under the one tag MinevelGeofence, and callers reach them through the nested Loggers object.
 */
package com.minevel.common

import android.util.Log

object MinevelLogger {
    private const val TAG = "MinevelGeofence"

    /**
     * Writes to android.util.Log under one tag; the message is formatted only when args are given.
     */
    object Loggers {
        fun d(message: String, vararg args: Any?) {
            Log.d(TAG, format(message, args))
        }

        fun d(throwable: Throwable, message: String, vararg args: Any?) {
            Log.d(TAG, format(message, args), throwable)
        }

        fun w(message: String, vararg args: Any?) {
            Log.w(TAG, format(message, args))
        }

        fun w(throwable: Throwable, message: String, vararg args: Any?) {
            Log.w(TAG, format(message, args), throwable)
        }

        fun e(message: String, vararg args: Any?) {
            Log.e(TAG, format(message, args))
        }

        fun e(throwable: Throwable, message: String, vararg args: Any?) {
            Log.e(TAG, format(message, args), throwable)
        }

        /**
         * With args, String.format uses the default locale, so d("%d of %d", 2, 5) writes "2 of 5"
         * and too few args throw; with none, a lone "%" passes through untouched.
         */
        private fun format(message: String, args: Array<out Any?>) =
            if (args.isEmpty()) message else String.format(message, *args)
    }
}
