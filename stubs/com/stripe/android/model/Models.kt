/*
 * Stand-in for the Stripe Android SDK's models (com.stripe.android.model): the members the app
 * calls; see com.stripe.android.Stripe.
 */
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(val clientSecret: String) {
    companion object {
        fun createAlipay(clientSecret: String) = ConfirmPaymentIntentParams(clientSecret)
    }
}

interface StripeIntent {
    /**
     * The Stripe SDK's Status has more values, such as Processing and Canceled.
     */
    enum class Status { RequiresAction, Succeeded }
}

class PaymentIntent(val clientSecret: String, val status: StripeIntent.Status)

class PaymentIntentResult(val intent: PaymentIntent)
