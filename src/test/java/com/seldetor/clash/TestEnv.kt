/*
 * Shared device setup and polling for the Robolectric tests. device writes the signing certificate
 * and ANDROID_ID, then returns the SHA256 digest. server starts BackendServer for that digest and
 * sets current_host. waitFor advances the main looper while background work finishes. started and
 * startedClass peek at Robolectric's started-intent queue without consuming it, so tests clear
 * that queue themselves.
 */
package com.seldetor.clash

import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import com.seldetor.clash.util.AESUtil
import com.tencent.mmkv.MMKV
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer

/**
 * The device's part (a signing certificate, an ANDROID_ID) and the back-end stand-in on 127.0.0.1,
 * with MMKV current_host pointing at it.
 */
object TestEnv {
    val app get() = RuntimeEnvironment.getApplication()

    fun device(): String {
        // Writes one fixed certificate as the package's only signature, so getSignInfo yields the
        // same SHA256 digest in every test.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("30820122300d06092a864886f70d01010105000382010f00"))
        // This ANDROID_ID is what later shows as the account number and stored username.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device00001")
        // Only the first entry of the digest list is used.
        return AESUtil.getSignInfo(app, app.packageName, "SHA256")[0]
    }

    fun server(latestVersion: Long = 1, minVersion: Long = 1): BackendServer {
        // Both versions default to 1; tests raise them to get an optional or forced update offer.
        val server = BackendServer(device(), latestVersion, minVersion).start()
        MMKV.defaultMMKV().encode("current_host", server.url)
        return server
    }

    /** Runs the main looper until cond holds, for at most ten seconds. */
    fun waitFor(what: String, cond: () -> Boolean) {
        // The ten-second deadline is measured on the wall clock. Each round drains the main looper
        // so posted callbacks run, tests cond, and then sleeps 20 ms so background threads can
        // advance. A timeout fails with AssertionError.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so repeated calls return the same intent
     * until the queue is cleared.
     */
    fun started(): Intent? = shadowOf(app).peekNextStartedActivity()

    fun startedClass(): String? = started()?.component?.className
}
