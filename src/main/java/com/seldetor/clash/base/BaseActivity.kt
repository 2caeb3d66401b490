/*
 * Base for the app's activities. observe sends each request status of a PublicViewMode to one of
 * three overridable hooks. setupUI hides the keyboard on touches outside text fields. showLoading
 * and hideLoading share one lazily built loading dialog per activity, always touched on the main
 * thread.
 */
package com.seldetor.clash.base

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.seldetor.clash.net.http.HttpStatus
import com.seldetor.clash.util.ThreadUtils
import com.seldetor.clash.view.dialog.RxDialogShapeLoading
import com.tencent.mmkv.MMKV

open class BaseActivity : AppCompatActivity() {
    /**
     * Built on the first showLoading and reused afterwards, so each activity has at most one
     * loading dialog.
     */
    private var loading: RxDialogShapeLoading? = null

    /**
     * The server settings; setYM keeps its flag under MMKV "ym".
     */
    class SerStore {
        /**
         * Written to the default MMKV instance, so the flag persists across launches.
         */
        fun setYM(flag: Boolean) {
            MMKV.defaultMMKV().encode("ym", flag)
        }
    }

    /**
     * Returns a new SerStore on each call. It holds no state, so every instance writes the same
     * key.
     */
    fun getSerStore() = SerStore()

    /**
     * Hands each status of viewModel to httpLoading, httpSuccess or httpFailure.
     */
    fun observe(owner: LifecycleOwner, viewModel: PublicViewMode) {
        // LiveData delivers only while owner is at least started. A new observer first receives
        // the latest status already set.
        viewModel.statusData.observe(owner) {
            // The when is exhaustive over the sealed HttpStatus, so adding a new status subclass
            // forces a new branch here.
            when (it) {
                is HttpStatus.Loading -> httpLoading(it)
                is HttpStatus.Success -> httpSuccess(it)
                is HttpStatus.Failure -> httpFailure(it)
            }
        }
    }

    /**
     * The default hooks do nothing, and subclasses override only the ones they need.
     */
    open fun httpLoading(httpStatus: HttpStatus.Loading) {}

    open fun httpSuccess(httpStatus: HttpStatus.Success) {}

    open fun httpFailure(httpStatus: HttpStatus.Failure) {}

    override fun onStart() {
        super.onStart()
        // onStarted runs after the framework's onStart, giving subclasses a hook without
        // overriding onStart itself.
        onStarted()
    }

    open fun onStarted() {}

    /**
     * A touch on any view outside the text fields under view hides the soft keyboard.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setupUI(view: View) {
        // Text fields get no listener, so touching one still focuses it and opens the keyboard.
        // Any earlier touch listener on other views is replaced.
        if (view !is EditText) {
            view.setOnTouchListener { v, _ ->
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)
                // Returning false leaves the touch unconsumed, so clicks and scrolls still reach
                // the view.
                false
            }
        }
        // The method recurses into every child, so one call on the root view covers the whole
        // layout.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) setupUI(view.getChildAt(i))
        }
    }

    /**
     * A call from another thread is posted to the main thread. A call while the dialog is already
     * showing only changes its text.
     */
    fun showLoading(text: String, context: Context) = ThreadUtils.runOnUiThread {
        // context is used only the first time. Later calls reuse the dialog built with that first
        // context.
        val dialog = loading ?: RxDialogShapeLoading(context).also { loading = it }
        dialog.setLoadingText(text)
        if (!dialog.isShowing) dialog.show()
    }

    fun hideLoading() = ThreadUtils.runOnUiThread {
        // cancel dismisses the dialog but keeps it for the next showLoading. With no dialog, or a
        // hidden one, nothing happens.
        loading?.takeIf { it.isShowing }?.cancel()
    }
}
