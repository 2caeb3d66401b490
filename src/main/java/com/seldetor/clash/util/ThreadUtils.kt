/*
 * Runs a block on the main thread from any thread.
 */
package com.seldetor.clash.util

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    fun runOnUiThread(block: () -> Unit) {
        // On the main thread the block runs inline, keeping its order with the code around it.
        // Otherwise it is posted and the call returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
