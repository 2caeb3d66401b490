/*
 * Stand-in for the Stripe Android SDK (com.stripe.android), a billing service that can't be had
 * here: the members the app calls. Confirming an Alipay payment hands the authenticator the
 * payment info and reports the status its answer gives; nothing here pays.
 */
package com.stripe.android

import android.content.Context
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.PaymentIntentResult
import com.stripe.android.model.StripeIntent
import com.tencent.mmkv.MMKV

class Stripe(context: Context, val publishableKey: String)

/**
 * The publishable key is a setting (MMKV "stripe_publishable_key"), not a real key.
 */
class PaymentConfiguration(val publishableKey: String) {
    companion object {
        fun getInstance(context: Context) =
            PaymentConfiguration(MMKV.defaultMMKV().decodeString("stripe_publishable_key", "")!!)
    }
}

fun interface AlipayAuthenticator {
    fun onAuthenticationRequest(data: String): Map<String, String>
}

/**
 * Alipay's resultStatus 9000 means paid; any other answer leaves the intent waiting for action.
 */
suspend fun Stripe.confirmAlipayPayment(
    confirmPaymentIntentParams: ConfirmPaymentIntentParams,
    authenticator: AlipayAuthenticator
): PaymentIntentResult {
    // The Stripe SDK passes the authenticator the Alipay data from the intent's next action and
    // then reloads the intent. Here the data is only the client secret.
    val answer = authenticator.onAuthenticationRequest("client_secret=" + confirmPaymentIntentParams.clientSecret)
    val status = if (answer["resultStatus"] == "9000") StripeIntent.Status.Succeeded else StripeIntent.Status.RequiresAction
    return PaymentIntentResult(PaymentIntent(confirmPaymentIntentParams.clientSecret, status))
}
