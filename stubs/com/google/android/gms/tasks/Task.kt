// Stand-in for Google Play Services, a device service no reachable registry serves.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

/** An already complete task: each listener is called at once, if the outcome is its own. */
class Task<T> internal constructor(private val result: T, private val exception: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        // Calls listeners inline; real tasks post them.
        if (exception == null) listener.onSuccess(result)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }
}
