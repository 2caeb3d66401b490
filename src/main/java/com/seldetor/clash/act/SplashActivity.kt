/*
 * Runs the app's launch screen. It applies the saved language and asks for a background image. It
 * then reads the app's SHA256 signing info and passes it through the Clash manager to obtain the
 * AES key and IV and the registration key and IV, and after that it routes the user. Routing
 * registers the device automatically when no "is_register" flag is stored; otherwise it checks the
 * login. A successful registration leads to a login, a successful login leads to a login check,
 * and a valid check starts an app version check. That check ends either on the main screen or in
 * an update dialog. Replies come in through httpSuccess and httpFailure, chosen by request type.
 * Persistent state lives in the default MMKV store, and the permission callbacks come back into
 * the same routing.
 */
package com.seldetor.clash.act

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.wrap
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.seldetor.clash.R
import com.seldetor.clash.app.MainApplication
import com.seldetor.clash.base.BaseActivity
import com.seldetor.clash.listener.DownLoadListener
import com.seldetor.clash.net.http.HttpReqType
import com.seldetor.clash.net.http.HttpStatus
import com.seldetor.clash.net.http.entity.AppVersionCheckRsp
import com.seldetor.clash.net.http.entity.LoginRsp
import com.seldetor.clash.net.http.entity.RegisterRsp
import com.seldetor.clash.net.http.entity.StartingBeans
import com.seldetor.clash.entity.CheckLoginRsp
import com.seldetor.clash.util.AESUtil
import com.seldetor.clash.util.Utils
import com.seldetor.clash.view.RxToast
import com.seldetor.clash.view.dialog.DialogAppVersion
import com.seldetor.clash.view.dialog.DialogDoMainChoose
import com.seldetor.clash.view.dialog.RxDialogSureCancel
import com.seldetor.clash.vm.SplashAtyVM
import java.io.File
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {
    private lateinit var mainLayout: RelativeLayout
    private lateinit var splashViewModel: SplashAtyVM
    private lateinit var loadingView: View
    private lateinit var username: String
    private lateinit var actionLayout: View
    var errorTotal = 0
    /**
     * Shared by the REGISTER and CHECK_LOGIN failure paths, and dismissed when either request
     * succeeds. It is nullable so that a dialog is built only when none is held.
     */
    var dialogDoMainChoose: DialogDoMainChoose? = null   // 切换地址

    /**
     * hasAllPermissions keeps this set up to date: it holds every checked permission that is still
     * denied. After the user returns from the settings screen, only these permissions are
     * requested again.
     */
    private val pendingPermissions = HashSet<String>()
    /**
     * These two codes tell apart the result of the runtime permission prompt and the return from
     * the app settings page.
     */
    private val permissionRequestCode = 0x1
    private val settingsRequestCode = 0x2
    private val requiredPermissions = HashSet<String>()

    /**
     * Walks the given permissions, adding each denied one to pendingPermissions and removing each
     * granted one, and returns true only when pendingPermissions ends up empty. A permission left
     * pending by an earlier call and missing from this argument still makes the result false.
     */
    fun hasAllPermissions(permissions: HashSet<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) == PackageManager.PERMISSION_DENIED
            ) {
                pendingPermissions.add(permission)
            } else {
                pendingPermissions.remove(permission)
            }
        }
        return pendingPermissions.isEmpty()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Log.e("onRequestPermissionsResult requestCode==> $requestCode")
        permissions.forEach {
            Log.e("onRequestPermissionsResult permissions ==> $it")
        }
        grantResults.forEach {
            Log.e("onRequestPermissionsResult grantResults==> $it")
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Collects the permissions that were denied while the system no longer offers a rationale,
        // which is the "don't ask again" state. A permission that can still show a rationale is
        // kept out of this set, so it never leads to the settings dialog.
        val rejectPermissionSet = HashSet<String>()
        when (requestCode) {
            permissionRequestCode -> {
                // Example: READ_PHONE_STATE denied with no rationale available is added to the
                // set; if it was granted, it is removed.
                permissions.forEachIndexed { index, s ->
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, s)
                    ) {
                        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                            rejectPermissionSet.remove(s)
                        } else {
                            rejectPermissionSet.add(s)
                        }
                    } else {
                        rejectPermissionSet.remove(s)
                    }
                }
            }
        }
        // Permissions were denied for good, but if every required one now passes the check,
        // routing continues without any dialog.
        if (rejectPermissionSet.isNotEmpty()) {
            if (hasAllPermissions(requiredPermissions)) {
                routeAfterPermissions()
                return
            }
            val builder = StringBuilder()
            // Builds the bracketed labels only for the two known permissions that are still
            // pending. Any other permission adds nothing to the message.
            rejectPermissionSet.forEach {
                when (it) {
                    Manifest.permission.ACCESS_WIFI_STATE -> {
                        if (pendingPermissions.contains(it)) {
                            builder.append("【访问WIFI信息】")
                        } else {
                            rejectPermissionSet.remove(it)
                        }
                    }

                    Manifest.permission.READ_PHONE_STATE -> {
                        if (pendingPermissions.contains(it)) {
                            builder.append("【手机信息】")
                        } else {
                            rejectPermissionSet.remove(it)
                        }
                    }

                    else -> {

                    }
                }
            }
            val mRxDialogSureCancel = RxDialogSureCancel(this)
            mRxDialogSureCancel.setContent("需要${builder}权限，由于您设置了不再提示，需要手动开启权限！")
            // Declining to open settings closes the splash, which ends the launch flow.
            mRxDialogSureCancel.cancelListener = View.OnClickListener {
                //取消
                mRxDialogSureCancel.cancel()
                finish()
            }
            // Opens this app's details page in system settings. The return is handled in
            // onActivityResult under settingsRequestCode.
            mRxDialogSureCancel.sureListener = View.OnClickListener {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivityForResult(intent, settingsRequestCode)
            }
            mRxDialogSureCancel.show()
            Logger.i("${rejectPermissionSet.size}需要${builder}权限，由于您设置了不再提示，需要手动开启权限！")
        } else {
            // Nothing was denied for good: continue when everything is granted, otherwise close
            // the screen.
            if (hasAllPermissions(requiredPermissions)) {
                routeAfterPermissions()
            } else {
                finish()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from settings: route if everything is granted now. Otherwise ask again, but only
        // for the permissions hasAllPermissions left pending.
        if (requestCode == settingsRequestCode) {
            if (hasAllPermissions(requiredPermissions)) {
                routeAfterPermissions()
            } else requestPermissions(pendingPermissions.toTypedArray(), permissionRequestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flag is added before super.onCreate and before any content is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        super.onCreate(savedInstanceState)
        // The saved locale is applied before errorTips is read and before setContentView, so both
        // the cached error text and the inflated layout use the chosen language.
        applySavedLanguage()
        errorTips = resources.getString(R.string.splashErrorTips)
        // The device's unique ID serves as the account identity for automatic registration and as
        // the fallback stored username.
        username = Utils.getUniqueID(this)
        splashViewModel = ViewModelProvider(this)[SplashAtyVM::class.java]
        observe(this, splashViewModel)
        setContentView(R.layout.layout_splash_activity)
        mainLayout = findViewById(R.id.rlMain)
        loadingView = findViewById(R.id.rl_pb)
        actionLayout = findViewById(R.id.ll_action)
        getSerStore().setYM(true)
        // The reply arrives in httpSuccess as SplashBg and sets the layout background.
        splashViewModel.getSplashBg()
        // The manager exists only when MainApplication.app is set. Without it, nothing below runs
        // and the splash never routes.
        val manager = MainApplication.app?.let { ClashManager(it).wrap() as IClashManager }
        manager?.let {
            // Only the first signing signature is used. From it the manager derives the AES key
            // and IV written into AESUtil and the registration key and IV used by
            // doRegisterByEncryption. With no signatures, no keys are set and no routing starts.
            val signatures = AESUtil.getSignInfo(
                this@SplashActivity,
                "com.seldetor.clash",
                "SHA256"
            )
            if (signatures.isNotEmpty()) {
                val signature = signatures[0]
                val ss1 = it.getSS1(signature)
                val ss2 = it.getSS2(signature)
                registerKey = it.getRegisterKey(signature)
                registerKiv = it.getRegisterKiv(signature)
                AESUtil.KEY2 = ss1
                AESUtil.IV2 = ss2
                // A stored, non-empty "router_host" set means hosts are already known, so routing
                // starts at once. Otherwise the loading view shows while SplashHelper fetches
                // hosts, and either result continues to routeAfterPermissions on the main scope.
                val list = MMKV.defaultMMKV().decodeStringSet("router_host")
                if (list != null && list.size > 0) {
                    routeAfterPermissions()
                } else {
                    loadingView.visibility = View.VISIBLE
                    SplashHelper(splashViewModel).getHostWithFallback { isOk ->
                        MainScope().launch {
                            if (isOk) {
                                routeAfterPermissions()
                            } else {
                                routeAfterPermissions()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads "languageInfo" from MMKV. An empty or unknown value leaves the current locale in
     * place. Each known value sets the locale and saves it again through updateLanguage.
     */
    fun applySavedLanguage() {
        val language = MMKV.defaultMMKV().decodeString("languageInfo", "")
        if (language != null && language.isNotEmpty()) {
            when (language) {
                "Chinese-CN" -> {
                    resources.configuration.locale = Locale.CHINA
                    updateLanguage("Chinese-CN", Locale.CHINA)
                }

                "Chinese-HK" -> {
                    resources.configuration.locale = Locale("zh", "HK")
                    updateLanguage("Chinese-HK", Locale("zh", "HK"))
                }

                "English" -> {
                    resources.configuration.locale = Locale.ENGLISH
                    updateLanguage("English", Locale.ENGLISH)
                }

                else -> {

                }
            }
        }
    }

    fun routeAfterPermissions() {
        if ("8888".isNotEmpty()) {
            loadingView.visibility = View.VISIBLE
            // A registered device goes straight to the login check. An unregistered one registers
            // itself with an encrypted body, and the reply comes back as REGISTER.
            if (MMKV.defaultMMKV().decodeBool("is_register", false)) {
                splashViewModel.checkLogin()
            } else {
                doRegisterByEncryption()
            }
        } else {
            // Manual path: a registered device with a stored token checks the login, and a
            // registered device without one goes to the login screen. An unregistered device shows
            // login and register buttons, each of which opens its screen and closes the splash.
            val token = MMKV.defaultMMKV().decodeString("token")
            actionLayout.visibility = View.VISIBLE
            loadingView.visibility = View.INVISIBLE
            if (MMKV.defaultMMKV().decodeBool("is_register", false)) {
                if (token != null && token.isNotEmpty()) {
                    actionLayout.visibility = View.GONE
                    loadingView.visibility = View.VISIBLE
                    splashViewModel.checkLogin()
                } else {
                    startActivity(
                        Intent(
                            this@SplashActivity,
                            LoginActivity::class.java
                        )
                    )
                    finish()
                }
            } else {
                findViewById<View>(R.id.rl_action_login).setOnClickListener {
                    startActivity(
                        Intent(
                            this@SplashActivity,
                            LoginActivity::class.java
                        )
                    )
                    finish()
                }
                findViewById<View>(R.id.rl_action_register).setOnClickListener {
                    startActivity(
                        Intent(
                            this@SplashActivity,
                            RegisterActivity::class.java
                        )
                    )
                    finish()
                }
            }
        }
    }

    override fun onStarted() {
        super.onStarted()
    }

    /**
     * The download state is held in locals captured by the dialog listener, so it lasts across
     * button taps on this one dialog. An empty url shows an error toast and no dialog.
     */
    private fun showUpdateDialog(url: String, illustrate: String, isForce: Boolean) {
        var downLoadStatus = false
        var downLoading = false
        var paths = ""
        if (TextUtils.isEmpty(url)) {
            RxToast.error(resources.getString(R.string.downloadEmpty))
            return
        }
        val localStr = if (TextUtils.isEmpty(illustrate)) {
            resources.getString(R.string.NewVersion)
        } else illustrate
        DialogAppVersion(this, localStr, url, isForce, object : DialogAppVersion.OnClickListener {
            override fun ok(tv_down: TextView, pb_down: ProgressBar) {
                // A tap has three outcomes. After a finished download it installs from the saved
                // path again. While downloading it shows a toast. Otherwise it starts the
                // download.
                if (downLoadStatus) {
                    installApk(paths)
                } else {
                    if (downLoading) {
                        RxToast.info(resources.getString(R.string.downloading))
                    } else {
                        downLoading = true
                        splashViewModel.downLoadFile(url, object : DownLoadListener {
                            @SuppressLint("SetTextI18n")
                            override fun loading(progress: Int) {
                                // Progress updates are posted into lifecycleScope, whose main
                                // dispatcher lets the progress bar and label change safely.
                                lifecycleScope.async {
                                    pb_down.progress = progress
                                    tv_down.text =
                                        "${resources.getString(R.string.download)}${progress}%"
                                }
                            }

                            override fun finish(path: String) {
                                Log.d("down finish path==>$path")
                                downLoadStatus = true
                                paths = path
                                installApk(path)
                            }

                            // An error only clears the in-progress flag, so the next tap on the
                            // button starts a fresh download.
                            override fun error(msg: String) {
                                Log.d("down error msg==>$msg")
                                downLoading = false
                            }
                        })
                    }
                }
            }

            // Cancelling the update dialog moves on to the main screen and closes the splash.
            override fun cancel() {
                val intent = Intent(this@SplashActivity, UIMainActivity::class.java)
                startActivity(intent)
                finish()
            }
        }).show()
    }

    /**
     * Filled in onCreate from the signing signature. While either one is empty,
     * doRegisterByEncryption sends nothing.
     */
    private var registerKey = ""
    private var registerKiv = ""


    /**
     * Sends the registration as plain form fields built from the device ID. The routing in this
     * class uses doRegisterByEncryption instead.
     */
    fun doRegister() {
        val map = mutableMapOf<String, String>()
        map["phoneNumber"] = username
        map["password"] = "123456"
        map["checkPassword"] = "123456"
        map["id"] = "8888"
        map["clientIp"] = Utils.getIPAddress()
        map["from"] = "5"
        splashViewModel.register(map)
    }

    @Synchronized
    fun doRegisterByEncryption() {
        val registerBody = JsonObject()
        registerBody.addProperty("password", "123456")
        registerBody.addProperty("checkPassword", "123456")
        registerBody.addProperty("invitationCode", "8888")
        registerBody.addProperty("clientIp", Utils.getIPAddress())
        registerBody.addProperty("from", "5")
        registerBody.addProperty("androidDevice", username)
        if (registerKey.isNotEmpty() && registerKiv.isNotEmpty()) {
            val encrypt =
                AESUtil.RegisterEncrypt(registerBody.toString(), registerKey, registerKiv)
            val map = mutableMapOf<String, String>()
            val aesInfo = AESUtil.byteArrayToHexStr(encrypt)
            map["data"] = aesInfo
            splashViewModel.registerByEncryption(map)
        }
    }


    fun startAppCheck() {
        // The version reply comes back in httpSuccess as App_VERION_CHECK.
        splashViewModel.appCheck()
    }

    private var errorTips = ""

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.REGISTER -> {
                dialogDoMainChoose?.dismiss()
                val register = httpStatus.rsp as RegisterRsp
                // Code "10000" or "200" counts as success. The stored username becomes the
                // server's phone number when it is non-empty, and otherwise the device ID. The
                // code then marks the device as registered and logs in with the hex-encoded,
                // encrypted username and password; that reply arrives as LOGIN.
                if (register.code == "10000" || register.code == "200") {
                    register.data?.let {
                        if (it.phoneNumber != null && it.phoneNumber!!.isNotEmpty()) {
                            MMKV.defaultMMKV().encode("remember_username", it.phoneNumber)
                        } else {
                            MMKV.defaultMMKV().encode("remember_username", username)
                        }
                    } ?: run {
                        MMKV.defaultMMKV().encode("remember_username", username)
                    }
                    MMKV.defaultMMKV().encode("remember_password", "123456")
                    MMKV.defaultMMKV().encode("is_register", true)
                    MMKV.defaultMMKV().encode("note_default_psw", true)

                    val user = AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username")))
                    val psw = AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                    if (MMKV.defaultMMKV().decodeBool("is_initialization", true)) {
                        MMKV.defaultMMKV().encode("is_initialization", true)
                    }
                    splashViewModel.login(user, psw)
                } else if (register.code == "20062") {
                    register.message?.let {
                        RxToast.error(it)
                    }
                    register.data?.let {
                        if (it.phoneNumber != null && it.phoneNumber!!.isNotEmpty()) {
                            MMKV.defaultMMKV().encode("remember_username", it.phoneNumber)
                        } else {
                            MMKV.defaultMMKV().encode("remember_username", username)
                        }
                    } ?: run {
                        MMKV.defaultMMKV().encode("remember_username", username)
                    }
                    startActivity(
                        Intent(
                            this@SplashActivity,
                            LoginActivity::class.java
                        )
                    )
                    finish()
                } else {
                    // Any other code offers a retry that runs the encrypted registration again.
                    // Cancel closes the splash.
                    MaterialDialog(this).show {
                        message(text = errorTips)
                        positiveButton(R.string.retry) {
                            doRegisterByEncryption()
                        }
                        negativeButton(R.string.cancel) {
                            it.dismiss()
                            finish()
                        }
                    }
                }
            }

            HttpReqType.LOGIN -> {
                // A LOGIN reply of another type is ignored. Code "1000" stores the VPN token, the
                // secondary token and the user id, then checks the login.
                if (httpStatus.rsp is LoginRsp) {
                    val login = httpStatus.rsp
                    if (login.code == "1000") {
                        val mmkv = MMKV.defaultMMKV()
                        Log.i(" HttpReqType.LOGIN token ==> ${login.data?.vpnToken}")
                        mmkv.encode("token", login.data?.vpnToken)
                        mmkv.encode("ph_token", login.data?.phToken)
                        mmkv.encode("user_id", login.data?.userId)
                        splashViewModel.checkLogin()
                    } else {
                        // A rejected login offers a retry that encrypts the stored username and
                        // password again before sending them.
                        MaterialDialog(this).show {
                            message(text = errorTips)
                            positiveButton(R.string.retry) {
                                val user =
                                    AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username")))
                                val psw =
                                    AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                                splashViewModel.login(user, psw)
                            }
                            negativeButton(R.string.cancel) {
                                it.dismiss()
                                finish()
                            }
                        }
                    }
                }

            }

            HttpReqType.CHECK_LOGIN -> {
                dialogDoMainChoose?.dismiss()
                val begin = httpStatus.rsp as CheckLoginRsp
                // Code 0 caches the user info and stores the expiry flag, VPN expiry time, profile
                // flag and user command. Missing fields fall back to true, 0, true and empty. The
                // app version check then follows. Any other code goes to the login screen.
                if (begin.code == 0) {
                    Log.d("splash CHECK_LOGIN==>")
                    begin.data?.let { MainApplication.setUserInfo(it) }
                    val expired = begin.data?.expired
                    val isPerfect = begin.data?.isPerfect
                    val userCommand = begin.data?.userCommand
                    val mmkv = MMKV.defaultMMKV()
                    mmkv.encode("expired", expired ?: true)
                    mmkv.encode("vpn_valid_period", begin.data?.vpnExpireTime ?: 0L)
                    mmkv.encode("isPerfect", isPerfect ?: true)
                    mmkv.encode("userCommand", userCommand ?: "")
                    startAppCheck()
                } else {
                    goToLogin()
                }
            }

            HttpReqType.SplashBg -> {
                val rsp = httpStatus.rsp as StartingBeans
                val startingBeans = rsp.data
                startingBeans?.let {
                    // The image is used only when the server marks it as existing. Once the bitmap
                    // loads it becomes the main layout's background; a failed load leaves the
                    // layout as it was.
                    if (it.exist) {
                        Log.d("startingBeans.data!!.img::" + it.img)
                        Glide.with(this)
                            .asBitmap()
                            .load(it.img)
                            .into(object : SimpleTarget<Bitmap?>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap?>?
                                ) {
                                    mainLayout.background = BitmapDrawable(resource)
                                }
                            })
                    }
                }
            }

            HttpReqType.App_VERION_CHECK -> {
                val rsp = httpStatus.rsp as AppVersionCheckRsp
                Log.i("App_VERION_CHECK ==>$rsp")
                // Code 200 with a forced version and a path shows a dialog that is marked forced.
                // A path with an upgrade that is not forced shows an optional dialog. No upgrade,
                // missing data or a code other than 200 opens the main screen and closes the
                // splash.
                if (rsp.code == 200) {
                    val data = rsp.data
                    if (data != null) {
                        if (data.isForce) {
                            if (!TextUtils.isEmpty(data.versionPath)) {
                                showUpdateDialog(
                                    data.versionPath!!,
                                    data.illustrate.orEmpty(),
                                    true
                                )
                            }
                        } else {
                            if (data.isUpgrade) {
                                if (!TextUtils.isEmpty(data.versionPath)) {
                                    showUpdateDialog(
                                        data.versionPath!!,
                                        data.illustrate.orEmpty(),
                                        false
                                    )
                                }
                            } else {
                                startActivity(
                                    Intent(
                                        this@SplashActivity,
                                        UIMainActivity::class.java
                                    )
                                )
                                finish()
                            }
                        }
                    } else {
                        startActivity(Intent(this@SplashActivity, UIMainActivity::class.java))
                        finish()
                    }
                } else {
                    startActivity(Intent(this@SplashActivity, UIMainActivity::class.java))
                    finish()
                }
            }

            else -> {

            }
        }
    }

    /**
     * From Android N on, the APK is shared through a FileProvider content URI under
     * "<package>.fileprovider" with read permission granted. Passing a file URI to another app
     * there throws FileUriExposedException. Older versions use the file URI directly.
     */
    fun installApk(filePath: String) {
        val file = File(filePath)
        val apkUri: Uri
        val sdkLevel = Build.VERSION.SDK_INT
        if (sdkLevel >= Build.VERSION_CODES.N) {
            apkUri =
                FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", file)
        } else {
            apkUri = Uri.fromFile(file)
        }
        val install = Intent(Intent.ACTION_VIEW)
        install.setDataAndType(apkUri, "application/vnd.android.package-archive")
        // FLAG_ACTIVITY_NEW_TASK replaces any earlier flags on the intent. The read grant is added
        // after it so the grant is not lost.
        install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (sdkLevel >= Build.VERSION_CODES.N) {
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(install)
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            // A failed login request offers to resend the same encrypted stored credentials.
            // Cancel closes the splash.
            HttpReqType.LOGIN -> {
                MaterialDialog(this).show {
                    message(text = errorTips)
                    positiveButton(R.string.confirm) {
                       val user =
                            AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username")))
                        val psw =
                            AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                        splashViewModel.login(user, psw)
                    }
                    negativeButton(R.string.cancel) {
                        it.dismiss()
                        finish()
                    }
                }
            }

            HttpReqType.REGISTER -> {
                // A failed registration hides the loading view, shows a toast and opens the host
                // chooser, reusing the held instance when there is one. Retry runs the encrypted
                // registration again.
                loadingView.visibility = View.GONE
                Log.d("httpFailure  HttpReqType.REGISTER")
                try {
                    RxToast.error("检测到网络异常,请尝试切换其他地址.")
                    if (dialogDoMainChoose == null) {
                        dialogDoMainChoose = DialogDoMainChoose(this)
                    }
                    if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing) {
                        dialogDoMainChoose!!.setOnTryButtonListener(object :
                            DialogDoMainChoose.OnTryButtonListener {
                            override fun cancel() {
                                Log.d("tryButton REGISTER cancel")
                                dialogDoMainChoose?.dismiss()
                                // Dropping the reference means the next registration failure
                                // builds a new chooser.
                                dialogDoMainChoose = null
                            }

                            override fun tryButton() {
                                MMKV.defaultMMKV().decodeString("current_host", "")
                                doRegisterByEncryption()
                            }
                        })
                        dialogDoMainChoose!!.show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            HttpReqType.CHECK_LOGIN -> {
                Log.d("httpFailure  HttpReqType.CHECK_LOGIN")
                try {
                    RxToast.error("检测到网络异常,请尝试切换其他地址.")
                    // A failed login check fetches hosts again. Only when the callback reports
                    // true does it show the chooser, whose retry runs checkLogin again. Its cancel
                    // only dismisses the chooser and keeps the instance for reuse.
                    SplashHelper(splashViewModel).getHostWithFallback { isShow ->
                        MainScope().launch {
                            if (isShow) {
                                if (dialogDoMainChoose == null) {
                                    dialogDoMainChoose = DialogDoMainChoose(this@SplashActivity)
                                }
                                if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing) {
                                    dialogDoMainChoose!!.setOnTryButtonListener(object :
                                        DialogDoMainChoose.OnTryButtonListener {
                                        override fun cancel() {
                                            Log.d("tryButton CHECK_LOGIN cancel")
                                            dialogDoMainChoose?.dismiss()
                                        }

                                        override fun tryButton() {
                                            MMKV.defaultMMKV().decodeString("current_host", "")
                                            splashViewModel.checkLogin()
                                        }
                                    })
                                    dialogDoMainChoose!!.show()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // An exception while setting this up sends the user to the login screen
                    // instead.
                    e.printStackTrace()
                    goToLogin()
                }
            }

            else -> {

            }
        }
    }

    /**
     * Opens the login screen and closes the splash, so going back does not return here.
     */
    fun goToLogin() {
        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
        finish()
    }

    /**
     * 切换语言信息
     */
    fun updateLanguage(language: String, locale: Locale) {
        // Saves the choice first so that later launches apply it. It then changes the locale of
        // the shared resources configuration in place, which affects only resources loaded after
        // this call.
        MMKV.defaultMMKV().encode("languageInfo", language)

        val resources = this.resources
        val dm: DisplayMetrics = resources.displayMetrics
        val config: Configuration = resources.configuration
        config.locale = locale
        resources.updateConfiguration(config, dm)
    }
}
