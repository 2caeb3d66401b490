/*
 * A loading dialog with one text line under a spinner. BaseActivity reuses a single instance and
 * only updates its text.
 */
package com.seldetor.clash.view.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.seldetor.clash.R

/**
 * A spinner with a line of text.
 */
class RxDialogShapeLoading(context: Context) : RxDialog(context) {
    private val textView: TextView

    init {
        // Inflated without a parent, so the root layout params in the layout file are not applied.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        textView = view.findViewById(R.id.tv_loading)
        setContentView(view)
    }

    fun setLoadingText(text: String) {
        textView.text = text
    }

    /**
     * Alias of setLoadingText.
     */
    fun setMessage(text: String) = setLoadingText(text)
}
