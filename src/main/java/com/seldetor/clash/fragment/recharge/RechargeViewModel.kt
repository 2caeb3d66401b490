/*
 * Starts the recharge screen's requests through doAsync. Each is tagged with its own HttpReqType,
 * so the observer of statusData can match each answer to its call.
 */
package com.seldetor.clash.fragment.recharge

import com.seldetor.clash.base.PublicViewMode
import com.seldetor.clash.net.http.HttpReqType
import com.seldetor.clash.net.http.entity.Grade
import com.seldetor.clash.net.http.entity.Trade

class RechargeViewModel : PublicViewMode() {
    fun getPhRechargeInfo(tryGoogleId: String, phToken: String, userId: String) =
        doAsync(HttpReqType.GET_RECHARGE_INFO) { api().getPhRechargeInfo(tryGoogleId, phToken, userId) }

    /**
     * A grade without an id is sent as gradeId 0.
     */
    fun pay(payWay: String, grade: Grade, payMode: String) =
        doAsync(HttpReqType.PAY) { api().pay(payWay, grade.id ?: 0, payMode) }

    /**
     * A trade without outTradeNo is sent with an empty string.
     */
    fun orderPayment(trade: Trade, payModel: Int, payType: Int, payParam: String) =
        doAsync(HttpReqType.unionPay) { api().orderPayment(trade.outTradeNo ?: "", payModel, payType, payParam) }

    /**
     * Both client-secret calls use the same endpoint. They differ only in the method field and in
     * their request type.
     */
    fun getPayClientSecret(gradeId: Int) =
        doAsync(HttpReqType.StripeType) { api().getPayClientSecret(gradeId, "alipay") }

    fun getWeChatPayClientSecret(gradeId: Int) =
        doAsync(HttpReqType.StripeWeChat) { api().getPayClientSecret(gradeId, "wechat_pay") }

    /**
     * Uses the same CHECK_LOGIN tag as SplashAtyVM, but each view model has its own statusData.
     */
    fun checkLogin() = doAsync(HttpReqType.CHECK_LOGIN) { api().checkLogin() }
}
