/*
 * Declares the callbacks of a graphic verification: success with a time, each failure with its
 * running count, and reaching the failure limit.
 */
package com.seldetor.clash.captcha

/**
 * The graphic verification; a listener hears its outcomes and returns the text to show.
 */
class Captcha {
    interface CaptchaListener {
        fun onAccess(time: Long): String

        fun onFailed(failedCount: Int): String

        fun onMaxFailed(): String
    }
}
