/*
 * Runs the whole start-up once, with the Chinese-CN language set, from SplashActivity to
 * UIMainActivity. It then checks what the flow leaves in MMKV and on the splash screen.
 */
package com.seldetor.clash

import android.graphics.drawable.BitmapDrawable
import android.widget.RelativeLayout
import com.seldetor.clash.act.SplashActivity
import com.seldetor.clash.act.UIMainActivity
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private var server: BackendServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    @Test
    fun registersLogsInChecksAndOpensMain() {
        server = TestEnv.server()
        MMKV.defaultMMKV().encode("languageInfo", "Chinese-CN")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestEnv.waitFor("main screen") { TestEnv.startedClass() == UIMainActivity::class.java.name }
        // languageInfo is written before the splash is built, and it switches string resources to
        // Chinese.
        assertEquals("服务器连接异常，请重试", splash.getString(R.string.splashErrorTips))
        val mmkv = MMKV.defaultMMKV()
        // The device's ANDROID_ID becomes the stored username.
        assertEquals("device00001", mmkv.decodeString("remember_username"))
        assertTrue(mmkv.decodeString("token")!!.isNotEmpty())
        // A freshly registered device is marked expired.
        assertTrue(mmkv.decodeBool("expired", false))
        // router_host must end up holding only the host in use.
        assertEquals(setOf(server!!.url), mmkv.decodeStringSet("router_host"))
        // The background is set later than the start-up flow, so it is polled rather than read at
        // once.
        TestEnv.waitFor("splash background") {
            splash.findViewById<RelativeLayout>(R.id.rlMain).background is BitmapDrawable
        }
    }
}
