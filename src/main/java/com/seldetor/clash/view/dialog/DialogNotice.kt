/*
 * Shows a notice with its text, a download line made from a string resource and downloadUrl, and a
 * confirm button. The constructor builds the view through initView; tapping confirm calls the
 * optional OnReadClickListener and does not dismiss the dialog.
 */
package com.seldetor.clash.view.dialog

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.seldetor.clash.R

class DialogNotice(context: Activity?, noticeContent: String, downloadUrl: String) :
    RxDialog(context!!) {
    interface OnReadClickListener {
        fun onReadClick()
    }

    /**
     * Null until setOnReadClickListener is called; while null, confirm taps do nothing.
     */
    var listener: OnReadClickListener? = null

    init {
        initView(noticeContent, downloadUrl)
    }

    fun initView(noticeContent: String?, downloadUrl: String?) {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_notice_layout, null)
        val tvNoticeContent: TextView = view.findViewById(R.id.tv_notice_content)
        val tvNoticeUrl: TextView = view.findViewById(R.id.tv_notice_url)
        tvNoticeContent.text = noticeContent
        tvNoticeUrl.text = context.resources.getString(R.string.ClientDownload) + "\n" + downloadUrl
        // Makes links in the notice content tappable.
        tvNoticeContent.movementMethod = LinkMovementMethod.getInstance()
        view.findViewById<View>(R.id.tv_sure)
            .setOnClickListener { view1: View? ->
                onSureClick(
                    this,
                    view1
                )
            }
        setContentView(view)
    }

    fun setOnReadClickListener(listener: OnReadClickListener) {
        this.listener = listener
    }

    companion object {
        private fun onSureClick(now: DialogNotice, view: View?) {
            if (now.listener != null) {
                now.listener!!.onReadClick()
            }
        }
    }
}
