/*
 * Tags each doAsync request, so statusData observers can tell which call a status belongs to.
 */
package com.seldetor.clash.net.http

enum class HttpReqType {
    SplashBg,
    REGISTER,
    LOGIN,
    CHECK_LOGIN,
    App_VERION_CHECK,
    GET_RECHARGE_INFO,
    PAY,
    unionPay,
    StripeType,
    StripeWeChat,
}
