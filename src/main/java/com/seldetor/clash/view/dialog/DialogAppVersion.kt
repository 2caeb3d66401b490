/*
 * Shows an update prompt with notice text, a download line built from a string resource plus
 * downloadUrl, and confirm and cancel buttons that report to an optional OnClickListener. The
 * constructor runs initView, which inflates the layout, wires both buttons to the companion
 * handlers and installs the view. Confirming reveals an indeterminate progress bar and hands the
 * progress text and bar to listener.ok without closing the dialog; cancelling calls
 * listener.cancel and then dismisses.
 */
package com.seldetor.clash.view.dialog

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.seldetor.clash.R

/**
 * A null context fails at once with a NullPointerException from the !! before any view is built.
 */
class DialogAppVersion(
    context: Activity?, noticeContent: String, downloadUrl: String,
    isForce: Boolean, listener: OnClickListener?
) : RxDialog(context!!) {
    interface OnClickListener {
        /**
         * 确定更新
         */
        fun ok(tv_down: TextView, pb_down: ProgressBar)

        /**
         * 拒绝更新
         */
        fun cancel()
    }

    init {
        initView(noticeContent, downloadUrl, isForce, listener)
    }

    fun initView(
        noticeContent: String?,
        downloadUrl: String?,
        isForce: Boolean,
        listener: OnClickListener?
    ) {
        // Back presses and outside touches never close this dialog; with isForce the cancel button
        // is also hidden, so the dialog itself then offers no way to close.
        setCancelable(false)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_app_version_layout, null)
        val tvNoticeContent: TextView = view.findViewById(R.id.tv_notice_content)
        val tvNoticeUrl: TextView = view.findViewById(R.id.tv_notice_url)
        val tvCancel: TextView = view.findViewById(R.id.tv_cancel)
        val downPbLl: LinearLayout = view.findViewById(R.id.down_pb_ll)
        val pd: ProgressBar = view.findViewById(R.id.pb_down)
        val tvDown: TextView = view.findViewById(R.id.tv_down)
        tvNoticeContent.text = noticeContent
        tvNoticeUrl.text = context.resources.getString(R.string.ClientDownload) + "\n" + downloadUrl
        if (isForce) {
            tvCancel.visibility = View.GONE
        }

        // Lets links inside the notice content respond to taps.
        tvNoticeContent.movementMethod = LinkMovementMethod.getInstance()
        view.findViewById<TextView>(R.id.tv_sure)
            .setOnClickListener { view1: View ->
                showProgress(downPbLl, pd, listener, tvDown, view1)
            }
        tvCancel.setOnClickListener { view1: View ->
            onCancelClick(
                listener,
                this,
                view1
            )
        }
        setContentView(view)
        setFullScreenWidth()
    }

    companion object {
        private fun showProgress(
            downPbLl: LinearLayout,
            pd: ProgressBar,
            listener: OnClickListener?,
            tvDown: TextView,
            view1: View?
        ) {
            downPbLl.visibility = View.VISIBLE
            pd.isIndeterminate = true
            if (listener != null) {
                listener.ok(tvDown, pd)
            }
        }

        private fun onCancelClick(
            listener: OnClickListener?,
            now: DialogAppVersion,
            view1: View?
        ) {
            if (listener != null) {
                listener.cancel()
            }
            now.dismiss()
        }
    }
}
