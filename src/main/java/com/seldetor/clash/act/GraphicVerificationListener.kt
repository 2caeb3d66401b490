/*
 * Turns the outcome of a captcha into a localized toast and a move on the splash screen. On
 * success it dismisses the dialog, opens the login screen and closes the splash. On a failure it
 * only reports the failure count. At the maximum number of failures it closes the splash. Both
 * lateinit fields must be assigned before any callback fires, and each callback returns the same
 * text it showed in its toast.
 */
package com.seldetor.clash.act

import android.content.Intent
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.seldetor.clash.R
import com.seldetor.clash.captcha.Captcha

class GraphicVerificationListener: Captcha.CaptchaListener {
    /**
     * This is dismissed in onAccess. If it is never assigned, that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog:MaterialDialog
    lateinit var activity: SplashActivity
    override fun onAccess(time: Long): String {
        // The "%d" in the resource text is replaced as plain text. For example, a time of 3 puts
        // "3" where "%d" stood.
        Toast.makeText(activity, activity.resources.getString(R.string.VerificationSuccessful).replace("%d",time.toString()), Toast.LENGTH_SHORT).show()
        dialog.dismiss()
        val intent = Intent(
            activity,
            LoginActivity::class.java
        )
        activity.startActivity(intent)
        activity.finish()
        return activity.resources.getString(R.string.VerificationSuccessful).replace("%d",time.toString())
    }

    override fun onFailed(failedCount: Int): String {
        Toast.makeText(activity, activity.resources.getString(R.string.VerificationFailed).replace("%d",failedCount.toString()), Toast.LENGTH_SHORT).show()
        return activity.resources.getString(R.string.VerificationFailed).replace("%d",failedCount.toString())
    }

    override fun onMaxFailed(): String {
        Toast.makeText(activity, activity.resources.getString(R.string.VerifiedOnce), Toast.LENGTH_SHORT).show()
        activity.finish()
        return activity.resources.getString(R.string.VerifiedOnce)
    }
}
