/*
 * Shows toasts from any thread by posting to the main thread through ThreadUtils.
 */
package com.seldetor.clash.view

import android.widget.Toast
import com.seldetor.clash.util.CommonUtils
import com.seldetor.clash.util.ThreadUtils

/**
 * Short toasts on the application context, from any thread; errors stay longer.
 */
object RxToast {
    /**
     * info and success look the same; only error differs.
     */
    fun info(text: String) = show(text, Toast.LENGTH_SHORT)

    fun success(text: String) = show(text, Toast.LENGTH_SHORT)

    fun error(text: String) = show(text, Toast.LENGTH_LONG)

    private fun show(text: String, duration: Int) = ThreadUtils.runOnUiThread {
        // Uses the application context, so a toast can still show after the calling activity is
        // gone.
        Toast.makeText(CommonUtils.getApp(), text, duration).show()
    }
}
