/*
 * Presents a phone row and an email row and reports the tapped one through
 * OnBandClickListener.onBandClick, passing true for phone and false for email. Neither tap
 * dismisses the dialog.
 */
package com.seldetor.clash.view.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.seldetor.clash.R

class DialogBandChoose(context: Activity?) : RxDialog(context!!) {
    interface OnBandClickListener {
        fun onBandClick(isPhone: Boolean)
    }

    /**
     * lateinit, so setOnBandClickListener must run before either row is tapped; reading it while
     * unset throws UninitializedPropertyAccessException.
     */
    lateinit var listener: OnBandClickListener

    init {
        initView()
    }

    fun initView() {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_band_choose, null)
        val llBandPhone = view.findViewById<LinearLayout>(R.id.ll_band_phone)
        llBandPhone.setOnClickListener { view1: View? ->
            onPhoneClick(
                this, view1
            )
        }
        val llBandEmail = view.findViewById<LinearLayout>(R.id.ll_band_email)
        llBandEmail.setOnClickListener { view1: View? ->
            onEmailClick(
                this, view1
            )
        }
        setContentView(view)
    }

    fun setOnBandClickListener(listener: OnBandClickListener) {
        this.listener = listener
    }

    companion object {
        private fun onPhoneClick(now: DialogBandChoose, view: View?) {
            if(now.listener != null)
                now.listener.onBandClick(true)
        }

        private fun onEmailClick(now: DialogBandChoose, view: View?) {
            if(now.listener != null)
                now.listener.onBandClick(false)
        }
    }
}
