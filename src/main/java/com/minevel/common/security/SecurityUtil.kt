package com.minevel.common.security

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferences opened here are MODE_PRIVATE, readable only by this app.
 */
object SecurityUtil {
    /** The app's private SharedPreferences of the given name. */
    @JvmStatic
    fun getSharedPreferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
