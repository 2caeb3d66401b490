/*
 * Covers where SplashActivity routes after its start-up requests: to UIMainActivity, to
 * LoginActivity, into a retry dialog, a host chooser, or an update dialog. Each test sets up the
 * server its own way: a matching digest, another signature, a dead current_host, or raised latest
 * or minimum versions. It then waits for the started activity or the dialog. waitForStart clears
 * the started-intent queue, so the next wait sees only a new start.
 */
package com.seldetor.clash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.seldetor.clash.act.LoginActivity
import com.seldetor.clash.act.SplashActivity
import com.seldetor.clash.act.UIMainActivity
import com.seldetor.clash.net.http.HttpReqType
import com.seldetor.clash.net.http.HttpStatus
import com.seldetor.clash.net.http.entity.AppVersion
import com.seldetor.clash.net.http.entity.AppVersionCheckRsp
import com.seldetor.clash.net.http.entity.RegisterRsp
import com.seldetor.clash.view.dialog.DialogAppVersion
import com.seldetor.clash.view.dialog.DialogDoMainChoose
import com.tencent.mmkv.MMKV
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * Nullable so that stop can be called even in a test that never assigned it.
     */
    private var server: BackendServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun waitForStart(activity: Class<*>) {
        TestEnv.waitFor(activity.simpleName) { TestEnv.startedClass() == activity.name }
        // Clearing the queue lets a later wait for the same class succeed only on a new start.
        shadowOf(TestEnv.app).clearNextStartedActivities()
    }

    @Test
    fun registeredDeviceOrFailedCheckLoginGoesToLogin() {
        server = TestEnv.server()
        splash()
        // On a fresh device the first splash ends at UIMainActivity.
        waitForStart(UIMainActivity::class.java)
        // With is_register false the next splash registers again. The server's refusal is toasted
        // as its bare message, and the route goes to LoginActivity.
        MMKV.defaultMMKV().encode("is_register", false)
        splash()
        waitForStart(LoginActivity::class.java)
        assertEquals("already registered", ShadowToast.getTextOfLatestToast())
        MMKV.defaultMMKV().encode("is_register", true)
        // With is_register true and a token the server cannot accept, the splash also ends at
        // LoginActivity.
        MMKV.defaultMMKV().encode("token", "not-a-token")
        splash()
        waitForStart(LoginActivity::class.java)
    }

    @Test
    fun errorAnswerOffersRetry() {
        // The server is built for a digest other than the device's. TestEnv.device still sets up
        // the device, current_host is set by hand, and the answers then end in the splashErrorTips
        // dialog.
        server = BackendServer("another signature").start()
        TestEnv.device()
        MMKV.defaultMMKV().encode("current_host", server!!.url)
        splash()
        TestEnv.waitFor("retry dialog") { ShadowDialog.getLatestDialog() is MaterialDialog }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        assertEquals(
            TestEnv.app.getString(R.string.splashErrorTips),
            dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()
        )
    }

    @Test
    fun networkFailureOffersHostsAndRetriesOnTheChosenOne() {
        server = TestEnv.server()
        val dead = "http://127.0.0.1:9"
        MMKV.defaultMMKV().encode("current_host", dead)
        MMKV.defaultMMKV().encode("router_host", setOf(dead, server!!.url))
        splash()
        TestEnv.waitFor("host dialog") { ShadowDialog.getLatestDialog() is DialogDoMainChoose }
        assertEquals("检测到网络异常,请尝试切换其他地址.", ShadowToast.getTextOfLatestToast())
        val dialog = ShadowDialog.getLatestDialog() as DialogDoMainChoose
        // Finds the row for the live server. Tapping it must store that host in current_host and
        // retry, ending at UIMainActivity.
        val good = dialog.domainListAdapter.data.indexOfFirst { it.address == server!!.url }
        dialog.domainRecyclerView.findViewHolderForAdapterPosition(good)!!.itemView.performClick()
        assertEquals(server!!.url, MMKV.defaultMMKV().decodeString("current_host"))
        waitForStart(UIMainActivity::class.java)
    }

    @Test
    fun permissionResultRoutesOn() {
        server = TestEnv.server()
        val activity = splash()
        waitForStart(UIMainActivity::class.java)
        // Feeds a denied READ_PHONE_STATE result for request code 1. The route must still go on to
        // UIMainActivity.
        activity.onRequestPermissionsResult(
            1, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        waitForStart(UIMainActivity::class.java)
    }

    @Test
    fun newerVersionDownloadsAndInstallsOrCancelsToMain() {
        // latestVersion 2 with minVersion 1 gives an optional update, so tv_cancel stays visible.
        server = TestEnv.server(latestVersion = 2)
        splash()
        TestEnv.waitFor("update dialog") { ShadowDialog.getLatestDialog() is DialogAppVersion }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tv_cancel).visibility)
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        // tv_sure downloads app-2.apk into cacheDir/apk. It then starts an ACTION_VIEW with the
        // package-archive type on the app's fileprovider content URI, and the dialog shows
        // "Downloading: 100%".
        TestEnv.waitFor("install") { TestEnv.started()?.action == Intent.ACTION_VIEW }
        val install = TestEnv.started()!!
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.seldetor.clash.fileprovider/apk/app-2.apk", install.data.toString())
        assertTrue(File(TestEnv.app.cacheDir, "apk/app-2.apk").length() > 0)
        assertEquals("Downloading: 100%", dialog.findViewById<TextView>(R.id.tv_down).text.toString())
        shadowOf(TestEnv.app).clearNextStartedActivities()
        // Cancelling after the install intent still continues to UIMainActivity.
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        waitForStart(UIMainActivity::class.java)
    }

    @Test
    fun failedDownloadCanBeTriedAgain() {
        server = TestEnv.server(latestVersion = 2)
        splash()
        TestEnv.waitFor("update dialog") { ShadowDialog.getLatestDialog() is DialogAppVersion }
        val sure = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure)
        // Stopping the server before the first tap makes that download fail.
        server!!.stop()
        sure.performClick()
        // Once the download has failed, a tap starts it again instead of saying it is under way.
        TestEnv.waitFor("a new download") {
            // A tap during a running download adds a toast. An unchanged count means the tap
            // started a new download, so the loop keeps tapping until the failure has been
            // handled.
            val toasts = ShadowToast.shownToastCount()
            sure.performClick()
            ShadowToast.shownToastCount() == toasts
        }
    }

    @Test
    fun answersWithoutNameNotesOrDataRouteOn() {
        server = TestEnv.server()
        val activity = splash()
        waitForStart(UIMainActivity::class.java)
        // Answers the stand-in back end never gives, handed to the screen as its view model does.
        activity.httpSuccess(HttpStatus.Success(HttpReqType.REGISTER, RegisterRsp("10000", "ok", null)))
        waitForStart(UIMainActivity::class.java)
        val url = server!!.url + "/download/app-2.apk"
        // An AppVersion without notes falls back to the NewVersion string in tv_notice_content.
        activity.httpSuccess(HttpStatus.Success(HttpReqType.App_VERION_CHECK, AppVersionCheckRsp(200, AppVersion(true, true, url, null))))
        val dialog = ShadowDialog.getLatestDialog() as DialogAppVersion
        assertEquals(activity.getString(R.string.NewVersion), dialog.findViewById<TextView>(R.id.tv_notice_content)!!.text.toString())
        // A version-check answer without data goes straight on to UIMainActivity.
        activity.httpSuccess(HttpStatus.Success(HttpReqType.App_VERION_CHECK, AppVersionCheckRsp(200, null)))
        assertEquals(UIMainActivity::class.java.name, TestEnv.startedClass())
    }

    @Test
    fun forcedUpdateHasNoCancel() {
        server = TestEnv.server(latestVersion = 2, minVersion = 2)
        splash()
        TestEnv.waitFor("update dialog") { ShadowDialog.getLatestDialog() is DialogAppVersion }
        // minVersion 2 makes the update forced, so tv_cancel is GONE.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).visibility)
    }
}
