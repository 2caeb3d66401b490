/*
 * Base class of the app's dialogs. Its constructors mirror AppCompatDialog's, with one that also
 * sets window alpha and gravity, and setFullScreenWidth widens the window.
 */
package com.seldetor.clash.view.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialog

/**
 * Base of the app's dialogs.
 */
open class RxDialog : AppCompatDialog {
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) :
        super(context, cancelable, cancelListener)

    constructor(context: Context) : super(context)

    /**
     * A dialog of the given window alpha, placed by gravity.
     */
    constructor(context: Context?, alpha: Float, gravity: Int) : super(context!!) {
        // Assigning the attributes back is what makes the window apply the changed alpha and
        // gravity.
        window?.attributes = window?.attributes?.also {
            it.alpha = alpha
            it.gravity = gravity
        }
    }

    fun setFullScreenWidth() {
        // The window spans the screen width and wraps its content's height.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
