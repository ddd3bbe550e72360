package com.minevel.common

import org.json.JSONObject

/**
 * Hands events on to the core SDK that the host app gave through the binder; before one is given,
 * events go nowhere.
 */
class CoreSdkManager private constructor() {
    /**
     * Volatile so an SDK handed in on a binder thread is seen at once by every thread that logs.
     */
    @Volatile
    private var coreSdk: ICoreSdk? = null

    fun updateCoreSdk(sdk: ICoreSdk) {
        coreSdk = sdk
    }

    fun logEvent(name: String, params: JSONObject? = null) {
        coreSdk?.logEvent(name, params?.toString())
    }

    fun flush() {
        coreSdk?.flush()
    }

    companion object {
        private val instance = CoreSdkManager()

        @JvmStatic
        fun get() = instance
    }
}
