/*
 * Tells whether a payment app's package can be found through the package manager.
 */
package com.seldetor.clash.util

import android.content.Context
import android.content.pm.PackageManager

object PayUtils {
    private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"

    /**
     * Asks the package manager; the manifest declares the query for the Alipay package.
     */
    fun isAlipayInstalled(context: Context): Boolean = try {
        // Only the success of the lookup matters. NameNotFoundException, thrown when the package
        // is absent or not visible, gives false.
        context.packageManager.getPackageInfo(ALIPAY_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
