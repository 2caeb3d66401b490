/*
 * Sends debug, info and error lines to android.util.Log under the one TAG, so a single logcat
 * filter on that tag shows every line the app writes.
 */
package com.pelvarel.vpn.common.log

/**
 * The app's log: one tag, forwarded to android.util.Log.
 */
object Log {
    private const val TAG = "ClashApp"

    fun d(msg: String) = android.util.Log.d(TAG, msg)

    fun i(msg: String) = android.util.Log.i(TAG, msg)

    fun e(msg: String) = android.util.Log.e(TAG, msg)
}
