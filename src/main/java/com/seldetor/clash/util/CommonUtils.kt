/*
 * Helpers that reach the running Application and check a username against its allowed pattern.
 */
package com.seldetor.clash.util

import android.app.Application
import com.seldetor.clash.app.MainApplication

object CommonUtils {
    /**
     * Throws if called before MainApplication.onCreate has run.
     */
    fun getApp(): Application = MainApplication.app!!

    /**
     * The rule of R.string.username_input_error1: 6 to 20 letters or digits.
     */
    fun checkUsername(name: String): Boolean = Regex("[A-Za-z0-9]{6,20}").matches(name)
}
