/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), a billing service that can't be had
 * here. It never pays: payV2 answers resultStatus 6001 (cancelled by the user) unless a test sets
 * another answer with answerForTest.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    companion object {
        private var testStatus: String? = null

        /**
         * For tests only: the resultStatus the next payV2 calls answer, or null for unpaid.
         */
        fun answerForTest(resultStatus: String?) {
            testStatus = resultStatus
        }
    }

    /**
     * isShowPayLoading is ignored here, while the Alipay SDK shows its loading view when it is
     * true.
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> {
        val status = testStatus ?: "6001"
        return mapOf("resultStatus" to status, "result" to "", "memo" to "order: $orderInfo")
    }
}
