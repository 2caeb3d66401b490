/*
 * Shows the member's account status and a grid of recharge grades, then turns a chosen grade into
 * an order and a payment. initData reads stored values from MMKV and asks RechargeViewModel for
 * recharge info. The view model's progress and results come back through httpLoading, httpSuccess
 * and httpFailure, keyed by HttpReqType. Tapping a grade sets selectedGrade and selectedGradeId,
 * and the pay button requests an order whose Trade fills a dialog of payment channels. Those
 * channels call orderPayment, or fetch a Stripe client secret that startStripeCheckout confirms
 * through Alipay or a browser page opens. onRestart calls checkLogin, whose reply stores the new
 * expiry under vpn_valid_period, the key that isVipExpired and setExpireDate both read.
 */
package com.seldetor.clash.act

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alipay.sdk.app.PayTask
import com.pelvarel.vpn.common.log.Log
import com.orhanobut.logger.Logger
import com.stripe.android.AlipayAuthenticator
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.confirmAlipayPayment
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import com.tencent.mmkv.MMKV
import com.seldetor.clash.R
import com.seldetor.clash.base.BaseActivity
import com.seldetor.clash.entity.CheckLoginRsp
import com.seldetor.clash.entity.PayUploadParamData
import com.seldetor.clash.fragment.recharge.RechargeViewModel
import com.seldetor.clash.fragment.recharge.adapter.VIPRechargeAdapter
import com.seldetor.clash.net.http.HttpReqType
import com.seldetor.clash.net.http.HttpStatus
import com.seldetor.clash.net.http.entity.Grade
import com.seldetor.clash.net.http.entity.PayRsp
import com.seldetor.clash.net.http.entity.RechargeInfo
import com.seldetor.clash.net.http.entity.RechargeInfoRsp
import com.seldetor.clash.net.http.entity.Trade
import com.seldetor.clash.util.CommonUtils
import com.seldetor.clash.util.PayUtils
import com.seldetor.clash.util.ThreadUtils
import com.seldetor.clash.view.RxToast
import com.seldetor.clash.view.dialog.DialogDoMainChoose
import com.seldetor.clash.view.dialog.RxDialogShapeLoading
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The lateinit view fields are bound in initViews, which onCreate runs before initData, so
 * initData and every listener can assume they are set.
 */
class MemberRechargeActivity : BaseActivity() {
    lateinit var backButton: AppCompatImageView
    lateinit var userIdentityView: TextView
    lateinit var userIdentityNumberView: TextView
    lateinit var expirationTimeView: TextView
    lateinit var userIdentityNumberCopyView: TextView
    /**
     * Assigned in initData, not initViews. The refresh listener, the payment dialog buttons,
     * showDomainList and onRestart all use it, so they depend on initData having run.
     */
    lateinit var rechargeViewModel: RechargeViewModel
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var rechargeRecyclerView: RecyclerView
    lateinit var payButton: TextView
    lateinit var rechargeRecordButton: TextView
    /**
     * Set by a grid tap and cleared on pull-to-refresh. While it is null the pay button only shows
     * a toast and creates no order.
     */
    var selectedGrade: Grade? = null
    private var loadingDialog: RxDialogShapeLoading? = null //等待
    /**
     * Copied from the tapped grade's id only when that grade has a non-null amount and id. A value
     * of 0 means none, and the Stripe buttons then show NoPaymentReceipt instead of requesting a
     * secret. Unlike selectedGrade, a refresh does not reset it.
     */
    var selectedGradeId: Int = 0
    /**
     * Filled from a successful PAY response just before the payment dialog opens.
     */
    private var outTradeNo: String = ""

    /**
     * Stripe PaymentIntent client secret from the latest StripeType or StripeWeChat response.
     * startStripeCheckout reads this field, so the field must be set before that call.
     */
    private var clientSecret = ""
    var dialogDoMainChoose: DialogDoMainChoose? = null
    /**
     * Built on first use with the publishable key held by PaymentConfiguration, so
     * PaymentConfiguration must already be initialised when a Stripe Alipay checkout first runs.
     */
    val stripe: Stripe by lazy {
        Stripe(
            this@MemberRechargeActivity,
            PaymentConfiguration.getInstance(this).publishableKey
        )
    }

    //等待取消
    private fun dismissLoading() {
        // Cancels only a dialog that exists and is visible. A null or hidden dialog is left alone,
        // so a second call does nothing.
        loadingDialog?.takeIf { it.isShowing }?.cancel()
    }

    /**
     * Fills the header from stored values, then attaches the view model and sends the first
     * recharge-info request. The request's status returns through the http callbacks, which then
     * fill the grid.
     */
    private fun initData() {
        // MMKV decodes a missing key as 0, which isVipExpired treats as expired, so a fresh
        // install shows the AccountExpired text and the temporary-user label.
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        setExpireDate(validPeriod)
        if (isVipExpired()) {
            userIdentityView.text = resources.getString(R.string.TemporaryUser)
        } else {
            userIdentityView.text = resources.getString(R.string.VIPMember)
        }
        userIdentityNumberView.text = MMKV.defaultMMKV().decodeString("remember_username")

        rechargeViewModel = ViewModelProvider(this).get(RechargeViewModel::class.java)
        // Registered before the request below is sent.
        observe(this, rechargeViewModel)
        // Each !! throws if the decoded value is null. remember_username and ph_token fall back to
        // an empty string here, but user_id has no default, so a missing user_id stops the
        // activity in onCreate.
        val tryGoogleId = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        rechargeViewModel.getPhRechargeInfo(tryGoogleId, phToken, userId)
    }

    private fun initViews() {
        backButton = findViewById(R.id.aiBack)
        userIdentityView = findViewById(R.id.userIdentity)
        userIdentityNumberView = findViewById(R.id.userIdentityNumber)
        expirationTimeView = findViewById(R.id.expirationTime)
        userIdentityNumberCopyView = findViewById(R.id.userIdentityNumberCopy)
        swipeRefreshLayout = findViewById(R.id.swipeLayout)
        rechargeRecyclerView = findViewById(R.id.rvRechargeList)
        payButton = findViewById(R.id.tvPay)
        rechargeRecordButton = findViewById(R.id.tvRechargeRecord)
        swipeRefreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        // Pull-to-refresh drops the selected grade and repeats initData's request. It does not
        // touch selectedGradeId or the pay button text, so those keep the previous grade's values
        // until another tap.
        swipeRefreshLayout.setOnRefreshListener {
            selectedGrade = null
            val tryGoogleId = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            val userId = MMKV.defaultMMKV().decodeString("user_id")!!
            rechargeViewModel.getPhRechargeInfo(tryGoogleId, phToken, userId)
        }
        // Returns result code 1000 with an empty Intent before finishing, the same result
        // onBackPressed sets.
        backButton.setOnClickListener {
            val intent = Intent()
            setResult(1000, intent)
            finish()
        }
        // Both this label and the number view below copy the stored username rather than the
        // TextView text. A null value is passed straight to ClipData.
        userIdentityNumberCopyView.setOnClickListener {
            val tryGoogleId = MMKV.defaultMMKV().decodeString("remember_username")
            val cmb: ClipboardManager =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cmb.setPrimaryClip(ClipData.newPlainText("text", tryGoogleId))
            RxToast.info(resources.getString(R.string.CopyToClipboard))
        }
        userIdentityNumberView.setOnClickListener {
            val tryGoogleId = MMKV.defaultMMKV().decodeString("remember_username")
            val cmb: ClipboardManager =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cmb.setPrimaryClip(ClipData.newPlainText("text", tryGoogleId))
            RxToast.info(resources.getString(R.string.CopyToClipboard))
        }
        rechargeRecordButton.setOnClickListener {
            val intent = Intent(this, ExpensesRecordActivity::class.java)
            startActivity(intent)
        }
        // The order is created through the view model. Its PAY status shows the loading dialog,
        // and on success it calls showPayDialog.
        payButton.setOnClickListener {
            if (selectedGrade == null) {
                RxToast.info(resources.getString(R.string.selectRechargeAmount))
                return@setOnClickListener
            }
            rechargeViewModel.pay(
                "1",
                selectedGrade!!, "pointCard"
            )
        }
    }

    /**
     * 判断VIP是否过期 true已过期
     */
    fun isVipExpired(): Boolean {
        // Not expired only when the stored timestamp is positive and not earlier than now. For
        // example, 0 or a missing key gives true, a value equal to currentTimeMillis gives false,
        // and a value one millisecond earlier gives true.
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0L) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>$validPeriod, nowTime==>$nowTime")
            if (validPeriod >= nowTime) {
                return false
            }
        }
        return true
    }


    /**
     * Builds a new adapter and a two-column vertical grid on every successful info response. A
     * refresh therefore replaces the old list together with its click listener.
     */
    fun showRechargeList(recharge: RechargeInfo) {
        val vipRechargeListAdapter = VIPRechargeAdapter()

        rechargeRecyclerView.layoutManager =
            GridLayoutManager(CommonUtils.getApp(), 2, GridLayoutManager.VERTICAL, false)
        vipRechargeListAdapter.setCloudServiceList(recharge, this)
        rechargeRecyclerView.adapter = vipRechargeListAdapter
        vipRechargeListAdapter.setListener(object :
            VIPRechargeAdapter.VIPRechargeItemClickListener {
            @SuppressLint("SetTextI18n")
            override fun onItemClick(grade: Grade?) {
                selectedGrade = grade
                // The !! relies on the adapter passing a non-null grade. When amount is null,
                // selectedGrade still changes, but selectedGradeId and the button text keep the
                // previous grade's values.
                var amount: Float? = selectedGrade!!.amount?.toFloat()
                if (amount != null) {
                    if (selectedGrade!!.id != null) {
                        selectedGradeId = selectedGrade!!.id!!
                    }
                    // For example, amount 12.5 formats as 12.50 and 0.1 as 0.10, so the button
                    // reads the ActivateVIP text followed by （￥12.50）.
                    val df = DecimalFormat("#0.00")
                    payButton.text =
                        resources.getString(R.string.ActivateVIP) + "（￥" + df.format(amount) + "）"
                }
            }
        })
    }

    /**
     * Inflates the custom layout into a cancelable dialog and reveals only the sections that
     * entries in data.payType ask for. A null payType list shows no dialog at all. payModel 10 and
     * 11 open the llAggregatePayment and llQuickPayment rows, 7 opens the Stripe row, and payType
     * 1 or 2 picks the icon inside a row.
     */
    fun showPayDialog(data: Trade) {
        Log.i("PayGradeIDTEST:" + selectedGradeId)
        if (data.payType != null) {
            var dialog: MaterialDialog = MaterialDialog(this).apply {
                cancelable(true)
                cornerRadius(res = R.dimen.dp_10)
                customView(
                    R.layout.backup_payment_dialog,
                    scrollable = false,
                    noVerticalPadding = true,
                    horizontalPadding = false
                )
            }
            // Entries can only make views visible. When two entries share a payModel and payType,
            // the later listener replaces the earlier one on the same icon, and the row label
            // shows the last payChannel. Unknown payModel values are skipped.
            for (item in data.payType!!) {
                if (item.payModel == 10) {
                    dialog.findViewById<LinearLayout>(R.id.llAggregatePayment).visibility =
                        View.VISIBLE
                    dialog.findViewById<TextView>(R.id.JUhePay).visibility =
                        View.VISIBLE
                    dialog.findViewById<TextView>(R.id.JUhePay).text = item.payChannel
                    if (item.payType == 1) {
                        dialog.findViewById<AppCompatImageView>(R.id.ivAlipay).visibility =
                            View.VISIBLE
                        dialog.findViewById<AppCompatImageView>(R.id.ivAlipay)
                            .setOnClickListener {
                                // If any of the item's model, type or param is null, the code uses
                                // fixed codes that match this branch plus a fixed param. The
                                // dialog closes in either case.
                                if (item.payModel != null && item.payType != null && item.payParam != null) {
                                    rechargeViewModel.orderPayment(
                                        data,
                                        item.payModel!!,
                                        item.payType!!,
                                        item.payParam!!
                                    )
                                } else {
                                    rechargeViewModel.orderPayment(data, 10, 1, "ip@影喵充值")
                                }
                                dialog.dismiss()
                            }
                    } else if (item.payType == 2) {
                        dialog.findViewById<AppCompatImageView>(R.id.ivWechatPay).visibility =
                            View.VISIBLE
                        dialog.findViewById<AppCompatImageView>(R.id.ivWechatPay)
                            .setOnClickListener {
                                if (item.payModel != null && item.payType != null && item.payParam != null) {
                                    rechargeViewModel.orderPayment(
                                        data,
                                        item.payModel!!,
                                        item.payType!!,
                                        item.payParam!!
                                    )
                                } else {
                                    rechargeViewModel.orderPayment(data, 10, 2, "ip@影喵充值")
                                }
                                dialog.dismiss()
                            }
                    }
                } else if (item.payModel == 11) {
                    dialog.findViewById<LinearLayout>(R.id.llQuickPayment).visibility =
                        View.VISIBLE
                    dialog.findViewById<TextView>(R.id.KJPay).visibility =
                        View.VISIBLE
                    dialog.findViewById<TextView>(R.id.KJPay).text = item.payChannel
                    if (item.payType == 1) {
                        dialog.findViewById<AppCompatImageView>(R.id.ivQuickPayment).visibility =
                            View.VISIBLE
                        dialog.findViewById<AppCompatImageView>(R.id.ivQuickPayment)
                            .setOnClickListener {
                                if (item.payModel != null && item.payType != null && item.payParam != null) {
                                    rechargeViewModel.orderPayment(
                                        data,
                                        item.payModel!!,
                                        item.payType!!,
                                        item.payParam!!
                                    )
                                } else {
                                    rechargeViewModel.orderPayment(data, 11, 1, "ip@影喵充值")
                                }
                                dialog.dismiss()
                            }
                    } else if (item.payType == 2) {
                        dialog.findViewById<AppCompatImageView>(R.id.ivQPWechatPay).visibility =
                            View.VISIBLE
                        dialog.findViewById<AppCompatImageView>(R.id.ivQPWechatPay)
                            .setOnClickListener {
                                if (item.payModel != null && item.payType != null && item.payParam != null) {
                                    rechargeViewModel.orderPayment(
                                        data,
                                        item.payModel!!,
                                        item.payType!!,
                                        item.payParam!!
                                    )
                                } else {
                                    rechargeViewModel.orderPayment(data, 11, 2, "ip@影喵充值")
                                }
                                dialog.dismiss()
                            }
                    }
                } else if (item.payModel == 7) {
                    dialog.findViewById<LinearLayout>(R.id.llStripe).visibility = View.VISIBLE
                    dialog.findViewById<LinearLayout>(R.id.llStripePay).visibility = View.VISIBLE
                    dialog.findViewById<TextView>(R.id.tvStripePay).visibility =
                        View.VISIBLE
                    dialog.findViewById<AppCompatImageView>(R.id.ivStripeAlipay)
                        .visibility = View.VISIBLE
                    dialog.findViewById<AppCompatImageView>(R.id.ivStripeWechatPay)
                        .visibility = View.VISIBLE
                    dialog.findViewById<AppCompatImageView>(R.id.ivStripeAlipay)
                        .setOnClickListener {
                            // Reads selectedGradeId rather than the Trade, so the grade tapped
                            // before ordering decides what Stripe charges.
                            if (selectedGradeId != 0) {
                                // The Alipay check runs before dismiss, so the dialog stays open
                                // when the app is missing.
                                if (!PayUtils.isAlipayInstalled(this)) {
                                    RxToast.error(resources.getString(R.string.AlipayNotInstalled))
                                    return@setOnClickListener
                                }
                                dialog.dismiss()
                                // This loading dialog stays up until a StripeType failure, a
                                // null-data StripeType reply, or the end of startStripeCheckout
                                // hides it.
                                showLoading(resources.getString(R.string.PaymentIn), this)
                                Log.i("PayGradeID:" + selectedGradeId)
                                rechargeViewModel.getPayClientSecret(selectedGradeId)
                            } else {
                                dialog.dismiss()
                                RxToast.info(getString(R.string.NoPaymentReceipt))
                            }

                        }
                    dialog.findViewById<AppCompatImageView>(R.id.ivStripeWechatPay)
                        .setOnClickListener {
                            if (selectedGradeId != 0) {
                                // No loading dialog is shown for this path. The secret arrives in
                                // the StripeWeChat branch, which opens a web page instead of an
                                // SDK.
                                rechargeViewModel.getWeChatPayClientSecret(selectedGradeId)
                                dialog.dismiss()
                            } else {
                                dialog.dismiss()
                                RxToast.info(getString(R.string.NoPaymentReceipt))
                            }

                        }
                }
            }

            // The layout's ivBack icon only closes the dialog and places no order.
            dialog.getCustomView().findViewById<AppCompatImageView>(R.id.ivBack).let { view ->
                view.setOnClickListener {
                    dialog.dismiss()
                }
            }
            dialog.show()
        }
    }


    /**
     * Reacts to failed requests by type. Types not listed are ignored, so CHECK_LOGIN and
     * StripeWeChat failures produce no message.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                // A recharge-info failure also tries another host, and if one is found it offers
                // the domain dialog.
                showDomainList()
                Logger.d("获取充值续费信息异常${httpStatus.msg}")
                swipeRefreshLayout.isRefreshing = false
                RxToast.error(resources.getString(R.string.DataError))
            }
            HttpReqType.PAY -> {
                Logger.d("获取支付订单号异常${httpStatus.msg}")
                // Closes the GeneratingOrder dialog that httpLoading opened for PAY.
                dismissLoading()
                RxToast.error(resources.getString(R.string.DataPayNumber))
            }
            /*unionPay银联支付订单创建*/
            HttpReqType.unionPay -> {
                // No loading dialog is opened for this request type here, so there is none to
                // dismiss.
                Logger.d("OrderGenerationFailed${httpStatus.msg}")
                RxToast.error(resources.getString(R.string.OrderGenerationFailed))
            }
            HttpReqType.StripeType -> {
                // Hides the dialog that the Stripe Alipay button showed before it requested the
                // secret.
                hideLoading()
                RxToast.error(resources.getString(R.string.NoPaymentReceipt))
            }
            else -> {

            }
        }
    }

    /**
     * Only the recharge-info and order requests show progress. Other types load without any
     * indicator.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息")
                swipeRefreshLayout.isRefreshing = true
            }
            HttpReqType.PAY -> {
                Logger.d("支付获取订单号")
                // Shown through the private overload. The PAY success and failure branches dismiss it.
                showLoading(resources.getString(R.string.GeneratingOrder))
            }
            else -> {}
        }
    }

    /**
     * Server code "1000" marks success for recharge info, orders and union pay, while CHECK_LOGIN
     * uses 0. For example, code "2001" with a blank message shows the fallback text plus （2001）,
     * and the same code with message "x" shows 2001:x.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息请求成功")
                swipeRefreshLayout.isRefreshing = false
                val rsp: RechargeInfoRsp = httpStatus.rsp as RechargeInfoRsp
                // When code is "1000" but data is null, the grid is left as it was and no message
                // appears.
                if (rsp.code == "1000") {
                    rsp.data?.let {
                        showRechargeList(it)
                    }
                } else {
                    var errorPl: String
                    if (rsp.message.isNullOrBlank()) {
                        errorPl =
                            resources.getString(R.string.FailedRechargeList) + "（" + rsp.code + "）"
                    } else {
                        errorPl = "${rsp.code}:${rsp.message}"
                    }
                    RxToast.error(errorPl)
                }
            }
            HttpReqType.PAY -> {
                dismissLoading()
                Logger.d("生成订单请求成功")
                val rsp: PayRsp = httpStatus.rsp as PayRsp
                if (rsp.code == "1000") {
                    // Each !! throws if data or outTradeNo is missing, even when code is "1000",
                    // so the dialog only opens when both are present.
                    outTradeNo = rsp.data?.outTradeNo!!
                    var urlPl = rsp.data?.payUrl.toString()
                    showPayDialog(rsp.data!!)
                    Logger.e("支付url：$urlPl")
                } else {
                    var errorPl: String
                    if (rsp.message.isNullOrBlank()) {
                        errorPl =
                            resources.getString(R.string.OrderGenerationFailed) + "（" + rsp.code + "）"
                    } else {
                        errorPl = "${rsp.code}:${rsp.message}"
                    }
                    RxToast.error(errorPl)
                }
            }
            // A successful reply opens payUrl in whatever app handles ACTION_VIEW. When data is
            // null, nothing happens and no message appears.
            HttpReqType.unionPay -> {
                val rsp: PayRsp = httpStatus.rsp as PayRsp
                if (rsp.code == "1000") {
                    if (rsp.data != null) {
                        val intent = Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                rsp.data?.payUrl
                            )
                        )
                        startActivity(intent)

                    }

                } else {
                    var errorPl: String
                    if (rsp.message.isNullOrBlank()) {
                        errorPl =
                            resources.getString(R.string.OrderGenerationFailed) + "（" + rsp.code + "）"
                    } else {
                        errorPl = "${rsp.code}:${rsp.message}"
                    }
                    RxToast.error(errorPl)
                }
            }
            // Any non-null data starts the Alipay checkout. A null clientSecret reaches it as the
            // text "null" through toString.
            HttpReqType.StripeType -> {
                val rsp: PayUploadParamData = httpStatus.rsp as PayUploadParamData
                if (rsp.data != null) {
                    clientSecret = rsp.data.clientSecret.toString()
                    startStripeCheckout()
                } else {
                    hideLoading()
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }
            }
            HttpReqType.StripeWeChat -> {
                val rsp: PayUploadParamData = httpStatus.rsp as PayUploadParamData
                if (rsp.data != null) {
                    clientSecret = rsp.data.clientSecret.toString()
                    // The page address is the stored current_host, or the fallback, plus a fixed
                    // path, with the secret as the s query parameter. The payment then finishes
                    // outside the app, and onRestart refreshes the expiry when the user comes
                    // back.
                    val httpIP = MMKV.defaultMMKV().decodeString(
                        "current_host",
                        "https://api.service.example"
                    )!!
                    val uri = Uri.parse(httpIP + "/78zccgy0nsgknh9n4/iiii.html" + "?s=" + rsp.data.clientSecret)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    startActivity(intent);
                } else {
                    hideLoading()
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }
            }
            // Reply to the checkLogin call in onRestart. A non-zero code is only logged, and the
            // shown expiry stays unchanged.
            HttpReqType.CHECK_LOGIN -> {
                Logger.d("支付成功更新有效期")
                //支付成功更新有效期
                val mData = httpStatus.rsp
                if (mData is CheckLoginRsp) {
                    if (mData.code != 0) {
                        Logger.d("微信或者支付宝支付成功更新有效期失败：${mData.code}${mData.msg}")
                    } else {
                        if (mData.data != null) {
                            // Stored first, as the expired-or-valid choice inside setExpireDate reads it.
                            MMKV.defaultMMKV().encode("vpn_valid_period", mData.data.vpnExpireTime)
                            setExpireDate(mData.data.vpnExpireTime)
                        }
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * 开始协程stripe支付
     */
    fun startStripeCheckout() {
        // Runs on GlobalScope, not on the main thread. runCatching sends any exception from
        // building the params, from the Alipay SDK or from Stripe to onFailure. The authenticator
        // passes Stripe's payInfo to PayTask.payV2 with its loading UI shown, and
        // confirmAlipayPayment returns the resulting intent. Toasts go through
        // ThreadUtils.runOnUiThread because this code is off the main thread.
        GlobalScope.launch {
            runCatching {
                val params = ConfirmPaymentIntentParams.createAlipay(clientSecret)
                val authenticator = AlipayAuthenticator { payInfo ->
                    val alipay = PayTask(this@MemberRechargeActivity)
                    alipay.payV2(payInfo, true)
                }

                stripe.confirmAlipayPayment(params, authenticator)
            }.onFailure { error ->
                Log.i("startCheckout：支付失败" + error.message)
                hideLoading()
                ThreadUtils.runOnUiThread {
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }
            }.onSuccess { result ->
                hideLoading()
                // Only Succeeded counts as paid, and RequiresAction is reported as a cancellation.
                // Other statuses are only logged. None of these branches updates the expiry; that
                // waits for onRestart and CHECK_LOGIN.
                when (result.intent.status) {
                    StripeIntent.Status.Succeeded -> {
                        Log.i("startCheckout：支付成功")
                        ThreadUtils.runOnUiThread {
                            RxToast.info(getString(R.string.PaymentCompleted))
                        }
                    }
                    StripeIntent.Status.RequiresAction -> {
                        Log.i("startCheckout：RequiresAction")
                        ThreadUtils.runOnUiThread {
                            RxToast.info(getString(R.string.PaymentCancellation))
                        }
                    }
                    else -> {
                        Log.i("startCheckout status::${result.intent.status}")

                    }
                }
            }
        }
    }

    /**
     * Sets result code 1000 like the back icon, then finishes.
     */
    override fun onBackPressed() {
        val intent = Intent()
        setResult(1000, intent)
        finish()
        super.onBackPressed()
    }

    /**
     * initViews must run before initData, because initData writes into the views that initViews
     * binds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.member_recharge_layout)
        initViews()
        initData()
    }

    /**
     * Each return from a stopped state, such as coming back from a browser or the Alipay app, asks
     * the server for the current expiry. The CHECK_LOGIN branch in httpSuccess stores and shows
     * it.
     */
    override fun onRestart() {
        super.onRestart()
        android.util.Log.e("MemberRechargeActivity", " onRestart 重新可见之后刷新有效期")
        rechargeViewModel.checkLogin()
    }

    /**
     * Turns a millisecond timestamp into text. A saved languageInfo takes precedence: "English"
     * gives MM/dd/yyyy HH:mm, and any other saved value gives the yyyy年MM月dd日 HH:mm pattern. With
     * nothing saved, the device locale decides, "en" against every other language. Both SDK
     * branches build the same formatter, and formatting uses the default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    fun setExpireDate(validPeriod: Long) {
        val dateString: String
        // This check reads vpn_valid_period from MMKV, which callers store first. The parameter
        // supplies the millisecond timestamp that gets formatted.
        if (isVipExpired()) {
            dateString = resources.getString(R.string.AccountExpired)
        } else {
            val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")
            if (languageInfo.isNullOrEmpty()) {
                if (resources.configuration.locale.language == "en") {
                    val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                    } else {
                        SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                    }
                    dateString = sdf.format(validPeriod)
                } else {
                    val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                    } else {
                        SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                    }
                    dateString = sdf.format(validPeriod)
                }
            } else {
                if (languageInfo == "English") {
                    val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                    } else {
                        SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                    }
                    dateString = sdf.format(validPeriod)
                } else {
                    val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                    } else {
                        SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                    }
                    dateString = sdf.format(validPeriod)
                }
            }
        }
        expirationTimeView.text = dateString
    }

    /**
     * 获取域名信息
     */
    private fun showDomainList() {
        try {
            SplashHelper(rechargeViewModel).getHostWithFallback {
                MainScope().launch {
                    if (it) {
                        if (dialogDoMainChoose == null) {
                            dialogDoMainChoose = DialogDoMainChoose(this@MemberRechargeActivity)
                        }
                        if (dialogDoMainChoose != null && dialogDoMainChoose!!.isShowing) return@launch
                        dialogDoMainChoose?.setOnTryButtonListener(object :
                            DialogDoMainChoose.OnTryButtonListener {
                            override fun cancel() {
                                Log.d("tryButton CHECK_LOGIN cancel")
                                dialogDoMainChoose?.dismiss()
                            }

                            // Repeats the recharge-info request without closing the dialog. A
                            // further failure calls showDomainList again, which returns early
                            // while the dialog is still showing.
                            override fun tryButton() {
                                val tryGoogleId =
                                    MMKV.defaultMMKV().decodeString("remember_username", "")!!
                                val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                                val userId = MMKV.defaultMMKV().decodeString("user_id")!!
                                rechargeViewModel.getPhRechargeInfo(tryGoogleId, phToken, userId)
                            }
                        })
                        dialogDoMainChoose?.show()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates the dialog once and reuses it. The text is updated even when the dialog is already
     * visible, and making it non-cancelable means only dismissLoading or hideLoading can close it.
     */
    private fun showLoading(content: String) {
        if (loadingDialog == null) {
            loadingDialog = RxDialogShapeLoading(this)
        }
        loadingDialog?.let {
            it.setLoadingText(content)
            it.setCancelable(false)
            if (it.isShowing.not()) it.show()//显示等待
        }
    }
}
