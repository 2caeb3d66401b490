/*
 * Stand-in for MMKV (com.tencent.mmkv): the served AAR's native library is built for Android
 * devices and does not load on the JVM. This keeps the members the app calls on the initialised
 * context's SharedPreferences, so values persist across restarts of the app.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {
    companion object {
        private var context: Context? = null

        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        /**
         * Before initialize, this throws a NullPointerException. MMKV throws an
         * IllegalStateException there instead.
         */
        fun defaultMMKV(): MMKV =
            MMKV(context!!.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
    }

    private fun put(block: SharedPreferences.Editor.() -> Unit): Boolean = prefs.edit().apply(block).commit()

    fun encode(key: String, value: String?) = put { if (value == null) remove(key) else putString(key, value) }

    fun encode(key: String, value: Boolean) = put { putBoolean(key, value) }

    fun encode(key: String, value: Long) = put { putLong(key, value) }

    fun encode(key: String, value: Set<String>?) = put { if (value == null) remove(key) else putStringSet(key, value) }

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean = false) = prefs.getBoolean(key, defaultValue)

    fun decodeLong(key: String, defaultValue: Long = 0L) = prefs.getLong(key, defaultValue)

    fun decodeStringSet(key: String): Set<String>? = prefs.getStringSet(key, null)

    fun decodeStringSet(key: String, defaultValue: Set<String>?): Set<String>? = prefs.getStringSet(key, defaultValue)
}
