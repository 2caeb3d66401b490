/*
 * A dialog with a message and sure and cancel buttons. Each listener property wires its button as
 * it is set.
 */
package com.seldetor.clash.view.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.seldetor.clash.R

/**
 * A message with sure and cancel buttons, each running the listener set for it.
 */
class RxDialogSureCancel(context: Context) : RxDialog(context) {
    /**
     * Initialised before init and before any setter can run, since Kotlin initialises in
     * declaration order.
     */
    private val view = LayoutInflater.from(context).inflate(R.layout.dialog_sure_cancel, null)

    var sureListener: View.OnClickListener? = null
        set(value) {
            field = value
            // Setting null removes the click handler. A button click does not dismiss the dialog,
            // so the listener must call dismiss itself.
            view.findViewById<View>(R.id.tv_sure).setOnClickListener(value)
        }

    var cancelListener: View.OnClickListener? = null
        set(value) {
            field = value
            view.findViewById<View>(R.id.tv_cancel).setOnClickListener(value)
        }

    init {
        // The inflated view becomes the dialog's content once, at construction.
        setContentView(view)
    }

    /**
     * Replaces the message text of the dialog.
     */
    fun setContent(text: String) {
        view.findViewById<TextView>(R.id.tv_content).text = text
    }
}
