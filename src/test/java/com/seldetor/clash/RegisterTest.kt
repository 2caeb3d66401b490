/*
 * Drives RegisterActivity against BackendServer. start first sets AESUtil.KEY2 and IV2 from
 * ClashManager's SS1 and SS2 derivations of the device digest, and only then builds the activity,
 * so its requests use the same keys the server was started with. fill types the three fields and
 * taps tv_register. slide passes SlidingVerification; until then valid fields send nothing.
 */
package com.seldetor.clash

import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.pelvarel.vpn.service.ClashManager
import com.seldetor.clash.act.LoginActivity
import com.seldetor.clash.act.RegisterActivity
import com.seldetor.clash.act.ResetPwdActivity
import com.seldetor.clash.util.AESUtil
import com.seldetor.clash.view.PasswordTransformationMethodBigDot
import com.seldetor.clash.view.SlidingVerification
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    private lateinit var server: BackendServer
    private lateinit var activity: RegisterActivity

    @Before
    fun start() {
        server = TestEnv.server()
        // What SplashActivity sets at start.
        val manager = ClashManager(TestEnv.app)
        // Returns the same digest that TestEnv.server gave BackendServer, because device writes
        // the same certificate each time.
        val digest = TestEnv.device()
        AESUtil.KEY2 = manager.getSS1(digest)
        AESUtil.IV2 = manager.getSS2(digest)
        activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.stop()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun fill(name: String, password: String, check: String) {
        activity.findViewById<EditText>(R.id.et_username).setText(name)
        activity.findViewById<EditText>(R.id.et_password).setText(password)
        activity.findViewById<EditText>(R.id.et_password_check).setText(check)
        activity.findViewById<View>(R.id.tv_register).performClick()
    }

    private fun slide() {
        val slider = activity.findViewById<SlidingVerification>(R.id.sv_verification)
        // Setting progress to max and then calling onStopTrackingTouch acts like a drag released
        // at the far end. The shadow hands back the listener the activity registered.
        slider.progress = slider.max
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
    }

    @Test
    fun registersThenOpensLogin() {
        fill("alice2024", "secret1", "secret1")
        // Drains the main looper, so anything the first tap posted has run before the check that
        // no dialog appeared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, ShadowDialog.getLatestDialog())
        slide()
        fill("alice2024", "secret1", "secret1")
        TestEnv.waitFor("login") { TestEnv.startedClass() == LoginActivity::class.java.name }
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast())
        // On success the registered name is stored under remember_username, and the screen
        // finishes after starting LoginActivity.
        assertEquals("alice2024", MMKV.defaultMMKV().decodeString("remember_username"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failureCodeOrNetworkFailureShowsToast() {
        slide()
        fill("alice2024", "secret1", "secret1")
        // The first registration takes the name, so the second gets the server's code. The toast
        // reads the prefix, then the code in brackets, then the message: "注册失败:" + "(20062)" +
        // "already registered".
        TestEnv.waitFor("login") { TestEnv.startedClass() != null }
        fill("alice2024", "secret1", "secret1")
        TestEnv.waitFor("code toast") { ShadowToast.getTextOfLatestToast() == "注册失败:(20062)already registered" }
        // With the server stopped the request fails in transport. The toast keeps the same prefix
        // but carries no server code.
        server.stop()
        fill("bob20245", "secret1", "secret1")
        TestEnv.waitFor("failure toast") { ShadowToast.getTextOfLatestToast().startsWith("注册失败:") &&
            !ShadowToast.getTextOfLatestToast().contains("20062") }
    }

    @Test
    fun fieldChecksShowTheirMessages() {
        // Checks run in order and stop at the first failure. The username comes first: empty gives
        // please_input_username, and both "ab" and "alice_2024" give username_input_error1.
        fill("", "a", "a")
        assertEquals(activity.getString(R.string.please_input_username), text(R.id.tv_username_error))
        fill("ab", "a", "a")
        assertEquals(activity.getString(R.string.username_input_error1), text(R.id.tv_username_error))
        fill("alice_2024", "a", "a")
        assertEquals(activity.getString(R.string.username_input_error1), text(R.id.tv_username_error))
        fill("alice2024", " ", "a")
        // Once the name passes, its error view turns INVISIBLE. A single space as password counts
        // as empty.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.tv_username_error).visibility)
        assertEquals(activity.getString(R.string.please_input_password), text(R.id.tv_password_error))
        fill("alice2024", "a", "")
        assertEquals(activity.getString(R.string.please_input_password_check), text(R.id.tv_password_error))
        fill("alice2024", "a", "b")
        assertEquals(activity.getString(R.string.please_input_password_double_err), text(R.id.tv_password_error))
        // No failed check starts a screen.
        assertEquals(null, TestEnv.started())
    }

    @Test
    fun slideOnlyPassesAtTheEnd() {
        val slider = activity.findViewById<SlidingVerification>(R.id.sv_verification)
        val listener = shadowOf(slider).onSeekBarChangeListener
        // A release at half way snaps progress back to 0 and leaves the slider enabled for another
        // try.
        slider.progress = slider.max / 2
        listener.onStopTrackingTouch(slider)
        assertEquals(0, slider.progress)
        assertTrue(slider.isEnabled)
        slider.progress = slider.max
        listener.onStopTrackingTouch(slider)
        // Passing disables the slider, sets the tip text and colour, and validates the fields at
        // once. The empty username therefore shows please_input_username.
        assertFalse(slider.isEnabled)
        assertEquals(activity.getString(R.string.verification_success), text(R.id.tv_verification_tip))
        assertEquals(activity.getColor(R.color.black), activity.findViewById<TextView>(R.id.tv_verification_tip).currentTextColor)
        assertEquals(activity.getString(R.string.please_input_username), text(R.id.tv_username_error))
    }

    @Test
    fun boxesShowAndMaskTheirOwnField() {
        val password = activity.findViewById<EditText>(R.id.et_password)
        val check = activity.findViewById<EditText>(R.id.et_password_check)
        password.setText("secret")
        // PasswordTransformationMethodBigDot masks each character with ●, so "secret" shows six
        // dots.
        assertEquals("●●●●●●", password.transformationMethod.getTransformation(password.text, password).toString())
        // Each checkbox switches only its own field: checking cb_password_hide shows the password
        // in plain text while the check field stays masked.
        activity.findViewById<CheckBox>(R.id.cb_password_hide).isChecked = true
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        assertTrue(check.transformationMethod is PasswordTransformationMethodBigDot)
        activity.findViewById<CheckBox>(R.id.cb_password_hide_check).isChecked = true
        assertTrue(check.transformationMethod is HideReturnsTransformationMethod)
        activity.findViewById<CheckBox>(R.id.cb_password_hide).isChecked = false
        assertTrue(password.transformationMethod is PasswordTransformationMethodBigDot)
    }

    @Test
    fun loginLinkOpensLogin() {
        // tv_login starts LoginActivity and finishes the register screen.
        activity.findViewById<View>(R.id.tv_login).performClick()
        assertEquals(LoginActivity::class.java.name, TestEnv.startedClass())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resetPasswordScreenOpensItsLayout() {
        val reset = Robolectric.buildActivity(ResetPwdActivity::class.java).setup().get()
        // The screen's first layout child holds a TextView whose text must be the reset_password
        // title.
        assertEquals(
            reset.getString(R.string.reset_password),
            (reset.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup)
                .let { (it.getChildAt(0) as TextView).text.toString() }
        )
    }
}
