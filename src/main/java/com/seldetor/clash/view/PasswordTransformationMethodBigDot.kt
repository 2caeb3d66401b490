/*
 * Replaces each character of a password field with a large dot while keeping the text's length.
 */
package com.seldetor.clash.view

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * Masks a password with big dots.
 */
class PasswordTransformationMethodBigDot : PasswordTransformationMethod() {
    /**
     * Wraps source without copying it, so the masked length follows later edits.
     */
    override fun getTransformation(source: CharSequence, view: View): CharSequence = BigDots(source)

    private class BigDots(private val source: CharSequence) : CharSequence {
        override val length get() = source.length

        // Every index shows the same dot, whatever character is stored there.
        override fun get(index: Int) = '●'

        // For example, subSequence(2, 5) gives three dots.
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            "●".repeat(endIndex - startIndex)

        // Returns length dots as a String.
        override fun toString() = subSequence(0, length).toString()
    }
}
