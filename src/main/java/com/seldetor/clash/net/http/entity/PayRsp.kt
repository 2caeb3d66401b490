/*
 * The answer to a pay or order request. It carries a Trade whose channels each hold the values
 * orderPayment sends back.
 */
package com.seldetor.clash.net.http.entity

class PayRsp(val code: String?, val message: String?, val data: Trade?)

/**
 * An order, with the pay channels it may be paid through.
 */
class Trade(val outTradeNo: String?, val payUrl: String?, val payType: List<PayChannel>?)

/**
 * Every field is nullable, so callers must check a channel before using its values.
 */
class PayChannel(val payModel: Int?, val payType: Int?, val payChannel: String?, val payParam: String?)
