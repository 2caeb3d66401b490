/*
 * Exercises MemberRechargeActivity against BackendServer after a real start-up. start runs
 * SplashActivity until UIMainActivity is started, then clears the started-intent queue, so later
 * checks see only what the recharge screen starts. open waits for the three grades, order selects
 * the first grade and taps tvPay, and payDialog waits for the payment MaterialDialog that follows.
 * Tests steer the app by writing MMKV keys (current_host, router_host, vpn_valid_period,
 * languageInfo) before or during a flow. The server is stopped after every test.
 */
package com.seldetor.clash

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.alipay.sdk.app.PayTask
import com.seldetor.clash.act.ExpensesRecordActivity
import com.seldetor.clash.act.MemberRechargeActivity
import com.seldetor.clash.net.http.entity.PayChannel
import com.seldetor.clash.net.http.entity.Trade
import com.seldetor.clash.act.SplashActivity
import com.seldetor.clash.act.UIMainActivity
import com.seldetor.clash.view.dialog.DialogDoMainChoose
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class RechargeTest {
    private lateinit var server: BackendServer

    /** Logs in through the start screen, as the app does before it offers recharge. */
    @Before
    fun start() {
        server = TestEnv.server()
        // The activity itself is not kept; only the state the start-up flow leaves behind is used.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        TestEnv.waitFor("main") { TestEnv.startedClass() == UIMainActivity::class.java.name }
        // Without this, TestEnv.started would keep returning the UIMainActivity intent, and waits
        // on ACTION_VIEW would look at the wrong intent.
        shadowOf(TestEnv.app).clearNextStartedActivities()
    }

    @After
    fun stop() = server.stop()

    private fun open(): ActivityController<MemberRechargeActivity> {
        val controller = Robolectric.buildActivity(MemberRechargeActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.rvRechargeList)
        // itemCount reads 0 while no adapter is set. The three grades must be loaded before order
        // can pick position 0.
        TestEnv.waitFor("grades") { (list.adapter?.itemCount ?: 0) == 3 }
        return controller
    }

    private fun MemberRechargeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Picks the first grade and pays. */
    private fun order(activity: MemberRechargeActivity) {
        val list = activity.findViewById<RecyclerView>(R.id.rvRechargeList)
        // Measuring and laying out the list by hand gives it child views. Without a layout pass,
        // findViewHolderForAdapterPosition(0) returns null.
        list.measure(0, 0)
        list.layout(0, 0, 720, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Selecting grade 0 rewrites tvPay to the ActivateVIP label followed by the price in
        // full-width brackets, here ￥30.00.
        assertEquals(activity.getString(R.string.ActivateVIP) + "（￥30.00）", activity.text(R.id.tvPay))
        activity.findViewById<View>(R.id.tvPay).performClick()
    }

    /** Orders; answers the payment dialog. */
    private fun payDialog(activity: MemberRechargeActivity): MaterialDialog {
        order(activity)
        TestEnv.waitFor("payment dialog") { ShadowDialog.getLatestDialog() is MaterialDialog }
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    @Test
    fun showsIdentityCopiesIdAndLoadsGrades() {
        val activity = open().get()
        assertEquals(activity.getString(R.string.TemporaryUser), activity.text(R.id.userIdentity))
        assertEquals(activity.getString(R.string.AccountExpired), activity.text(R.id.expirationTime))
        // The account number shown is the ANDROID_ID that TestEnv.device writes.
        assertEquals("device00001", activity.text(R.id.userIdentityNumber))
        activity.findViewById<View>(R.id.userIdentityNumberCopy).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("device00001", clipboard.primaryClip!!.getItemAt(0).text)
        // Dismissing the dialog leaves the screen ready for the refresh that follows.
        payDialog(activity).dismiss()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        // The listener is a private field of SwipeRefreshLayout. It is read by reflection and
        // called directly, as a pull gesture would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestEnv.waitFor("reload") { !swipe.isRefreshing }
        // After the reload no grade is selected, so tapping tvPay only toasts
        // selectRechargeAmount.
        activity.findViewById<View>(R.id.tvPay).performClick()
        assertEquals(activity.getString(R.string.selectRechargeAmount), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun payCreatesOrderAndChannelOpensPayUrl() {
        val activity = open().get()
        // Points requests at a port where this test runs no server, so creating the order fails
        // and only the DataPayNumber toast follows.
        MMKV.defaultMMKV().encode("current_host", "http://127.0.0.1:9")
        order(activity)
        val failed = activity.getString(R.string.DataPayNumber)
        TestEnv.waitFor("order failure") { ShadowToast.getTextOfLatestToast() == failed }
        // After the failed order, the latest dialog must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        MMKV.defaultMMKV().encode("current_host", server.url)
        val dialog = payDialog(activity)
        // For the server's trade, all five channel entries must be visible.
        for (id in listOf(R.id.llAggregatePayment, R.id.ivAlipay, R.id.ivWechatPay, R.id.llQuickPayment, R.id.llStripe)) {
            assertEquals(View.VISIBLE, dialog.findViewById<View>(id).visibility)
        }
        dialog.findViewById<View>(R.id.ivAlipay).performClick()
        // Tapping a channel closes the dialog first; the order then opens as an ACTION_VIEW on
        // server.url + "/pay/" + order id.
        assertFalse(dialog.isShowing)
        TestEnv.waitFor("pay page") { TestEnv.started()?.action == Intent.ACTION_VIEW }
        assertTrue(TestEnv.started()!!.dataString!!.startsWith(server.url + "/pay/"))
        // A channel entry without its param orders through the fixed values of the icon tapped.
        val order = TestEnv.started()!!.data!!.lastPathSegment
        // Clearing the queue keeps the wait below from matching the first pay page again.
        shadowOf(TestEnv.app).clearNextStartedActivities()
        activity.showPayDialog(Trade(order, null, listOf(PayChannel(11, 2, "Quick", null))))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivQPWechatPay).performClick()
        TestEnv.waitFor("pay page") { TestEnv.started()?.action == Intent.ACTION_VIEW }
        // Here the query must be exactly payModel=11&payType=2, appended to the pay URL of the
        // order taken from the previous page.
        assertTrue(TestEnv.started()!!.dataString!!.endsWith("?payModel=11&payType=2"))
    }

    @Test
    fun stripeAlipayNeedsAlipayAndReportsTheAnswer() {
        val activity = open().get()
        var dialog = payDialog(activity)
        dialog.findViewById<View>(R.id.ivStripeAlipay).performClick()
        // Without the wallet package installed, the tap stops at the AlipayNotInstalled toast.
        assertEquals(activity.getString(R.string.AlipayNotInstalled), ShadowToast.getTextOfLatestToast())
        // Registering the package name with the shadow package manager is enough for the app to
        // see it as installed.
        shadowOf(TestEnv.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        dialog.findViewById<View>(R.id.ivStripeAlipay).performClick()
        val cancelled = activity.getString(R.string.PaymentCancellation)
        // With no answer set for PayTask, the flow ends in the PaymentCancellation toast.
        TestEnv.waitFor("unpaid answer") { ShadowToast.getTextOfLatestToast() == cancelled }
        // With "9000" as PayTask's answer, the same flow ends in PaymentCompleted. The finally
        // block resets the answer to null, so other tests get the default again.
        PayTask.answerForTest("9000")
        try {
            dialog = payDialog(activity)
            dialog.findViewById<View>(R.id.ivStripeAlipay).performClick()
            val completed = activity.getString(R.string.PaymentCompleted)
            TestEnv.waitFor("paid answer") { ShadowToast.getTextOfLatestToast() == completed }
        } finally {
            PayTask.answerForTest(null)
        }
    }

    @Test
    fun stripeWeChatOpensTheHostPageWithTheSecret() {
        val activity = open().get()
        payDialog(activity).findViewById<View>(R.id.ivStripeWechatPay).performClick()
        TestEnv.waitFor("host page") { TestEnv.started()?.action == Intent.ACTION_VIEW }
        // The URL must end in the fixed page with an s parameter shaped pi_<word>_secret_<word>.
        assertTrue(TestEnv.started()!!.dataString!!.matches(Regex(".*/78zccgy0nsgknh9n4/iiii.html\\?s=pi_\\w+_secret_\\w+")))
    }

    @Test
    fun recordsBackAndReturnRefreshExpiry() {
        val controller = open()
        val activity = controller.get()
        activity.findViewById<View>(R.id.tvRechargeRecord).performClick()
        assertEquals(ExpensesRecordActivity::class.java.name, TestEnv.startedClass())
        // Stores an expiry one day ahead (86,400,000 ms). Coming back to the screen must replace
        // it with the server's value, which lies in the past.
        MMKV.defaultMMKV().encode("vpn_valid_period", System.currentTimeMillis() + 86_400_000L)
        // Runs the lifecycle the screen goes through when it returns from ExpensesRecordActivity.
        controller.pause().stop().restart().start().resume()
        TestEnv.waitFor("server's expiry") { MMKV.defaultMMKV().decodeLong("vpn_valid_period") < System.currentTimeMillis() }
        assertEquals(activity.getString(R.string.AccountExpired), activity.text(R.id.expirationTime))
        activity.findViewById<View>(R.id.aiBack).performClick()
        // aiBack finishes the screen with result code 1000.
        assertEquals(1000, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun validExpiryShowsVipAndChineseDate() {
        MMKV.defaultMMKV().encode("vpn_valid_period", System.currentTimeMillis() + 86_400_000L)
        // With Chinese-CN, the expiry is written as a four-digit year then 年, two-digit month then
        // 月, day then 日, and then hour:minute.
        MMKV.defaultMMKV().encode("languageInfo", "Chinese-CN")
        val activity = open().get()
        assertEquals(activity.getString(R.string.VIPMember), activity.text(R.id.userIdentity))
        assertTrue(activity.text(R.id.expirationTime).matches(Regex("\\d{4}年\\d\\d月\\d\\d日 \\d\\d:\\d\\d")))
    }

    @Test
    fun failedLoadOffersHosts() {
        val dead = "http://127.0.0.1:9"
        MMKV.defaultMMKV().encode("current_host", dead)
        // The first load fails on the dead host; router_host offers both hosts in
        // DialogDoMainChoose.
        MMKV.defaultMMKV().encode("router_host", setOf(dead, server.url))
        val activity = Robolectric.buildActivity(MemberRechargeActivity::class.java).setup().get()
        TestEnv.waitFor("host dialog") { ShadowDialog.getLatestDialog() is DialogDoMainChoose }
        assertEquals(activity.getString(R.string.DataError), ShadowToast.getTextOfLatestToast())
        // but_try retries, and the three grades must then arrive from the live server.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.but_try).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.rvRechargeList)
        TestEnv.waitFor("grades") { (list.adapter?.itemCount ?: 0) == 3 }
    }
}
