/*
 * Runs the sign-up screen: it binds the input fields, a slider check and two buttons, validates
 * the username and the matching password pair, and sends them AES-encrypted through RegisterAtyVM.
 * A register click goes ahead only when validateInput passes and the slider sits at its maximum.
 * validateInput fills the lateinit username and password fields that doRegisterByEncryption later
 * reads, so it must run first. Status values observed from the view model drive the rest: Loading
 * shows a dialog, Success or Failure closes it, and an accepted response stores MMKV flags and
 * moves to LoginActivity.
 */
package com.seldetor.clash.act

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.EditText
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelvarel.vpn.common.log.Log
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.seldetor.clash.R
import com.seldetor.clash.base.BaseActivity
import com.seldetor.clash.net.http.HttpStatus
import com.seldetor.clash.net.http.entity.RegisterRsp
import com.seldetor.clash.util.AESUtil
import com.seldetor.clash.util.CommonUtils
import com.seldetor.clash.util.Utils
import com.seldetor.clash.view.PasswordTransformationMethodBigDot
import com.seldetor.clash.view.RxToast
import com.seldetor.clash.view.SlidingVerification
import com.seldetor.clash.view.dialog.RxDialogShapeLoading

class RegisterActivity : BaseActivity(), View.OnClickListener {

    lateinit var usernameEt: EditText
    lateinit var passwordEt: EditText
    lateinit var passwordEt_check: EditText
    lateinit var usernameErrorTv: TextView
    lateinit var passwordErrorTv: TextView
    lateinit var verificationTipTv: TextView
    lateinit var verificationSv: SlidingVerification
    /**
     * Set by validateInput as it passes each check; password is reached only after the username
     * passes, so a read before a successful validation can hit an unset lateinit.
     */
    lateinit var username: String
    lateinit var password: String
    lateinit var password_check: String

    /**
     * Created anew on each Loading status; the Success and Failure branches cancel whichever
     * instance was last created.
     */
    lateinit var rxDialogShapeLoading: RxDialogShapeLoading

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val content: ViewGroup = this.findViewById(android.R.id.content)
        // The first child of the content frame is the inflated layout root, which is handed to
        // setupUI.
        val root = content.getChildAt(0)
        setupUI(root)
        initViews()
        // ViewModelProvider gives back the same RegisterAtyVM for this activity, so the instance
        // observed here is the one doRegisterByEncryption asks to send the request.
        val registerAtyVM = ViewModelProvider(this).get(RegisterAtyVM::class.java)
        observeRegisterStatus(registerAtyVM)
    }

    /**
     * Turns the slider into a drag-to-end check: release short of the maximum snaps it back,
     * reaching the maximum locks it.
     */
    inner class IOnSeekBarChangeListener : OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        @SuppressLint("ResourceAsColor")
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            seekBar?.let {
                Log.d("it.progress==>${it.progress}")
                // Example: with max 100, releasing at 99 resets progress to 0; releasing at 100
                // disables the bar, pins progress at max and restyles the tip and the track.
                if (it.progress >= it.max) {
                    it.isEnabled = false
                    verificationSv.progress = it.max
                    verificationTipTv.text = getString(R.string.verification_success)
                    verificationTipTv.setTextColor(getColor(R.color.black))
                    verificationSv.setProgressDrawableTiled(getDrawable(R.drawable.login_btn_bg_selector))
                    // Runs validation as soon as the slider completes so field errors show at
                    // once; the result is dropped here and the register click validates again.
                    validateInput()
                } else {
                    it.progress = 0
                }
            }
        }
    }

    /**
     * Dispatches on the checkbox id: checked shows plain text, unchecked restores the big-dot
     * masking that the fields start with.
     */
    inner class PasswordVisibilityListener : OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
            when (button?.id) {
                R.id.cb_password_hide -> {
                    if (isChecked) {
                        passwordEt.transformationMethod =
                            HideReturnsTransformationMethod.getInstance()
                    } else {
                        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
                    }
                }
                R.id.cb_password_hide_check -> {
                    if (isChecked) {
                        passwordEt_check.transformationMethod =
                            HideReturnsTransformationMethod.getInstance()
                    } else {
                        passwordEt_check.transformationMethod = PasswordTransformationMethodBigDot()
                    }
                }
            }
        }

    }

    private fun initViews() {
        usernameEt = findViewById(R.id.et_username)
        passwordEt = findViewById(R.id.et_password)
        passwordEt_check = findViewById(R.id.et_password_check)
        // Both password fields start masked, which matches what PasswordVisibilityListener applies
        // when its checkbox is unchecked.
        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
        passwordEt_check.transformationMethod = PasswordTransformationMethodBigDot()

        usernameErrorTv = findViewById(R.id.tv_username_error)
        passwordErrorTv = findViewById(R.id.tv_password_error)

        findViewById<CheckBox>(R.id.cb_password_hide)
            .setOnCheckedChangeListener(PasswordVisibilityListener())
        findViewById<CheckBox>(R.id.cb_password_hide_check)
            .setOnCheckedChangeListener(PasswordVisibilityListener())

        verificationSv = findViewById(R.id.sv_verification)
        verificationSv.setOnSeekBarChangeListener(IOnSeekBarChangeListener())

        verificationTipTv = findViewById(R.id.tv_verification_tip)

        findViewById<TextView>(R.id.tv_register).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)
    }

    private fun showSoftInput(editText: EditText) {
        editText.requestFocus();
        val inputManager =
            editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput flips the keyboard state rather than only opening it.
        inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED)
    }

    /**
     * Checks username, password, confirmation and then their match, stopping at the first failure
     * with an error text, and for the first three moving focus and keyboard to that field; returns
     * true only when all pass. Values are trimmed first, so "  ab " is kept as "ab".
     */
    fun validateInput(): Boolean {
        username = usernameEt.text.toString().trim()
        if (username.isBlank()) {
            usernameErrorTv.visibility = View.VISIBLE
            usernameErrorTv.text = getString(R.string.please_input_username)
            showSoftInput(usernameEt)
            return false
        }

        // A nonblank name that CommonUtils.checkUsername rejects gets the second username error
        // text.
        if (!CommonUtils.checkUsername(username)) {
            usernameErrorTv.visibility = View.VISIBLE
            usernameErrorTv.text = this.getString(R.string.username_input_error1)
            showSoftInput(usernameEt)
            return false
        }

        // INVISIBLE rather than GONE keeps the error line's space, so the layout does not shift
        // when errors come and go.
        usernameErrorTv.visibility = View.INVISIBLE
        usernameErrorTv.text = ""

        password = passwordEt.text.toString().trim()
        if (password.isBlank()) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password)
            showSoftInput(passwordEt)
            return false
        }

        password_check = passwordEt_check.text.toString().trim()
        if (password_check.isBlank()) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password_check)
            showSoftInput(passwordEt_check)
            return false
        }

        // Compared after trimming, so "abc" and "abc " match; this branch neither moves focus nor
        // opens the keyboard.
        if (password != password_check) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password_double_err)
            return false
        }

        passwordErrorTv.visibility = View.INVISIBLE
        passwordErrorTv.text = ""
        return true
    }

    /**
     * rxDialogShapeLoading is assigned only in the Loading branch, so the Success and Failure
     * branches depend on a Loading status having arrived first.
     */
    fun observeRegisterStatus(registerAtyVM: RegisterAtyVM) {
        registerAtyVM.statusData.observe(
            this,
            Observer<HttpStatus> {
                when (it) {
                    is HttpStatus.Success -> {
                        rxDialogShapeLoading.cancel()
                        val rsp = it.rsp as RegisterRsp
                        // Only the response code string "10000" counts as success; any other code
                        // shows an error toast with the code and message and keeps the user on
                        // this screen.
                        if (rsp.code == "10000") {
                            RxToast.success("注册成功")
                            // Stores the username and two boolean flags in the default MMKV
                            // instance before LoginActivity opens and this screen finishes.
                            MMKV.defaultMMKV().encode("remember_username", username)
                            MMKV.defaultMMKV().encode("is_register", true)
                            MMKV.defaultMMKV().encode("note_default_psw", true)
                            startActivity(
                                Intent(
                                    this,
                                    LoginActivity::class.java
                                )
                            )
                            finish()
                        } else {
                            RxToast.error("注册失败:(${rsp.code})${rsp.message}")
                        }
                    }
                    is HttpStatus.Failure -> {
                        rxDialogShapeLoading.cancel()
                        RxToast.error("注册失败:${it.msg}")
                    }
                    is HttpStatus.Loading -> {
                        rxDialogShapeLoading = RxDialogShapeLoading(this)
                        rxDialogShapeLoading.setMessage("注册中...")
                        rxDialogShapeLoading.show()
                    }
                }
            }
        )
    }

    /**
     * Builds the JSON body from the username and password last set by validateInput, fixed
     * invitation and source values and the device IP, then AES-encrypts its string form and
     * hex-encodes the bytes into the single "data" entry.
     */
    fun doRegisterByEncryption() {
        val registerAtyVM = ViewModelProvider(this).get(RegisterAtyVM::class.java)
        val registerBody = JsonObject()

        registerBody.addProperty("androidDevice", username)
        registerBody.addProperty("password", password)
        registerBody.addProperty("checkPassword", password)
        registerBody.addProperty("invitationCode", "8888")
        registerBody.addProperty("clientIp", Utils.getIPAddress())
        registerBody.addProperty("from", "5")
        val map = mutableMapOf<String, String>(
            "data" to AESUtil.byteArrayToHexStr(AESUtil.encrypt(registerBody.toString()))
        )
        registerAtyVM.registerByEncryption(map)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_register -> {
                // validateInput runs first and assigns the username and password that
                // doRegisterByEncryption reads; the slider must also be at its maximum.
                if (validateInput() && verificationSv.progress >= verificationSv.max) {
                    doRegisterByEncryption()
                }
            }
            // also calls finish after starting LoginActivity, so this screen is removed from the
            // back stack.
            R.id.tv_login -> startActivity(Intent(this, LoginActivity::class.java)).also { finish() }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
