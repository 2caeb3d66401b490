/*
 * Robolectric tests that build the login and splash activities on the JVM, open the app's dialogs
 * and node list on them, and check what they show and report. Each test clicks real views with
 * performClick and then asserts on listener callbacks, the latest toast, values saved in MMKV, or
 * the drawable resource ids that Robolectric records. The login activity is built once, on first
 * use, and shared by the dialog and node-list tests. The verification test builds its own splash
 * activity. The host dialog test must idle the main looper after show, before looking up any rows.
 */
package com.seldetor.clash

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.seldetor.clash.act.GraphicVerificationListener
import com.seldetor.clash.act.LoginActivity
import com.seldetor.clash.act.SplashActivity
import com.seldetor.clash.entity.ClashNodebBean
import com.seldetor.clash.view.adapter.NodeListAdapter
import com.seldetor.clash.view.dialog.DialogBandChoose
import com.seldetor.clash.view.dialog.DialogDoMainChoose
import com.seldetor.clash.view.dialog.DialogNotice
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    /**
     * setup() takes the activity through create, start and resume, so it has a window that can
     * host the dialogs and the node list later set with setContentView.
     */
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    @Test
    fun graphicVerificationReportsEachOutcome() {
        // The splash activity is only created, not set up. isFinishing becoming true after
        // onAccess is what shows that the listener finishes it.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).get()
        val listener = GraphicVerificationListener()
        listener.activity = splash
        // The dialog is shown first, so the later check that onAccess hides it is a real change of
        // state.
        listener.dialog = MaterialDialog(splash).also { it.show() }
        // Each callback returns its message and also toasts it, so each outcome is checked twice.
        // A failure leaves the splash open.
        assertEquals("Verification failed 2 times", listener.onFailed(2))
        assertEquals("Verification failed 2 times", ShadowToast.getTextOfLatestToast())
        assertFalse(splash.isFinishing)
        // Success at 1200 ms hides the dialog, records LoginActivity as the started class in
        // TestEnv, and finishes the splash.
        assertEquals("Verified in 1200 ms", listener.onAccess(1200))
        assertEquals("Verified in 1200 ms", ShadowToast.getTextOfLatestToast())
        assertFalse(listener.dialog.isShowing)
        assertEquals(LoginActivity::class.java.name, TestEnv.startedClass())
        assertTrue(splash.isFinishing)
        // onMaxFailed takes no count; its text is the VerifiedOnce string resource, not a
        // formatted message.
        assertEquals(splash.getString(R.string.VerifiedOnce), listener.onMaxFailed())
        assertEquals(splash.getString(R.string.VerifiedOnce), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hostDialogListsMarksSavesAndRetries() {
        // The stored host set has no order, so the test finds b's row by its index rather than
        // assuming a position.
        MMKV.defaultMMKV().encode("router_host", setOf("http://a.example", "http://b.example"))
        MMKV.defaultMMKV().encode("current_host", "http://b.example")
        val dialog = DialogDoMainChoose(activity)
        val calls = mutableListOf<String>()
        dialog.setOnTryButtonListener(object : DialogDoMainChoose.OnTryButtonListener {
            override fun tryButton() { calls += "try" }
            override fun cancel() { calls += "cancel" }
        })
        dialog.show()
        // Running the pending main-looper work lets the list lay out its rows, so
        // findViewHolderForAdapterPosition finds view holders for them.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = dialog.domainListAdapter.data.map { it.address }
        assertEquals(setOf("http://a.example", "http://b.example"), rows.toSet())
        // With two rows, 1 - b is the other row: b = 0 gives 1, and b = 1 gives 0.
        val b = rows.indexOf("http://b.example")
        assertTrue(dialog.domainRecyclerView.findViewHolderForAdapterPosition(b)!!.itemView.isSelected)
        assertFalse(dialog.domainRecyclerView.findViewHolderForAdapterPosition(1 - b)!!.itemView.isSelected)
        // Clicking the row that is not selected must save its address as current_host and move
        // selectedPosition to it.
        dialog.domainRecyclerView.findViewHolderForAdapterPosition(1 - b)!!.itemView.performClick()
        assertEquals("http://a.example", MMKV.defaultMMKV().decodeString("current_host"))
        assertEquals(1 - b, dialog.domainListAdapter.selectedPosition)
        dialog.but_try.performClick()
        dialog.but_cancel.performClick()
        // Order matters here: both tryButton calls must come before the single cancel.
        assertEquals(listOf("try", "try", "cancel"), calls)
    }

    @Test
    fun noticeShowsLinkAndReportsRead() {
        // The content holds a bare https address that the dialog must turn into a link. The second
        // argument is the download address.
        val dialog = DialogNotice(activity, "notice https://example.org", "http://example.test/app")
        var read = 0
        dialog.setOnReadClickListener(object : DialogNotice.OnReadClickListener {
            override fun onReadClick() { read++ }
        })
        dialog.show()
        // The download line is the ClientDownload label, a newline, then the address.
        assertEquals(
            activity.getString(R.string.ClientDownload) + "\nhttp://example.test/app",
            dialog.findViewById<TextView>(R.id.tv_notice_url)!!.text.toString()
        )
        val content = dialog.findViewById<TextView>(R.id.tv_notice_content)!!.text as Spanned
        // single() fails on zero or several spans, so exactly one link, to the https address, must
        // exist.
        assertEquals("https://example.org", content.getSpans(0, content.length, URLSpan::class.java).single().url)
        // Pressing sure reports one read but does not dismiss the dialog.
        dialog.findViewById<View>(R.id.tv_sure)!!.performClick()
        assertEquals(1, read)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun bandChoiceReportsPhoneOrEmail() {
        val dialog = DialogBandChoose(activity)
        val choices = mutableListOf<Boolean>()
        dialog.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) { choices += isPhone }
        })
        dialog.show()
        dialog.findViewById<View>(R.id.ll_band_phone)!!.performClick()
        dialog.findViewById<View>(R.id.ll_band_email)!!.performClick()
        // Phone is reported as true and email as false, in click order.
        assertEquals(listOf(true, false), choices)
    }

    @Test
    fun nodeRowsShowFlagSignalAndSelection() {
        // Rows 0 and 3 both have delay 0, yet row 0 hides its signal icon and row 3 shows the weak
        // one, so the icon does not follow from the delay alone. Row 4 has a name with no flag and
        // a delay of -1.
        val nodes = listOf(
            ClashNodebBean("自动选择", 0), ClashNodebBean("日本 东京", 120), ClashNodebBean("美国 洛杉矶", 65535),
            ClashNodebBean("中国香港", 0), ClashNodebBean("火星", -1)
        )
        val adapter = NodeListAdapter(R.layout.node_list_item_layout)
        // selectedPosition is set before the data, so row 1 is bound as selected on the first
        // layout.
        adapter.selectedPosition = 1
        adapter.setNewInstance(nodes.toMutableList())
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        list.adapter = adapter
        activity.setContentView(FrameLayout(activity).apply { addView(list) })
        // Measuring and laying out by hand gives the list a 720 by 1280 area, so its rows get view
        // holders without waiting for a frame.
        list.measure(0, 0)
        list.layout(0, 0, 720, 1280)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        // Icons are compared by the resource id that Robolectric records for the drawable an
        // ImageView holds.
        fun image(i: Int, id: Int) = shadowOf(row(i).findViewById<ImageView>(id).drawable).createdFromResId
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.ivWifi).visibility)
        assertEquals(R.drawable.ic_wifi_powerful, image(1, R.id.ivWifi))
        // The delay in the bean must be unchanged after binding; 120 gives the powerful icon.
        assertEquals(120, nodes[1].delay)
        assertEquals(R.drawable.ic_wifi_generally, image(2, R.id.ivWifi))
        // Binding row 2 a second time must leave the same icon, so binding is repeatable.
        adapter.bindViewHolder(list.findViewHolderForAdapterPosition(2) as BaseViewHolder, 2)
        assertEquals(R.drawable.ic_wifi_generally, image(2, R.id.ivWifi))
        // A delay of 65535 stays in the bean and gives the generally icon.
        assertEquals(65535, nodes[2].delay)
        assertEquals(R.drawable.ic_wifi_week, image(3, R.id.ivWifi))
        assertEquals(0, nodes[3].delay)
        assertEquals(R.drawable.flag_japan, image(1, R.id.node_list_item_iv_country))
        assertEquals(R.drawable.flag_usa, image(2, R.id.node_list_item_iv_country))
        assertEquals(R.drawable.flag_china, image(3, R.id.node_list_item_iv_country))
        // A name with no known country falls back to ic_s_location.
        assertEquals(R.drawable.ic_s_location, image(4, R.id.node_list_item_iv_country))
        assertEquals("日本 东京", row(1).findViewById<TextView>(R.id.node_list_item_tv_node_name).text.toString())
        assertTrue(row(1).isSelected && row(1).findViewById<View>(R.id.mrb_node_checked).isSelected)
        assertFalse(row(2).isSelected)
    }
}
