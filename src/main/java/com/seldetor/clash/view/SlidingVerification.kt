package com.seldetor.clash.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * The slide-to-verify bar; RegisterActivity decides what a slide means.
 */
class SlidingVerification @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatSeekBar(context, attrs)
