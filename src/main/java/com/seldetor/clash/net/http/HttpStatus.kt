/*
 * The three states that doAsync publishes for each request. Success carries the untyped answer and
 * Failure a message, so observers cast rsp according to reqType.
 */
package com.seldetor.clash.net.http

sealed class HttpStatus(val reqType: HttpReqType) {
    class Loading(reqType: HttpReqType) : HttpStatus(reqType)

    class Success(reqType: HttpReqType, val rsp: Any) : HttpStatus(reqType)

    class Failure(reqType: HttpReqType, val msg: String) : HttpStatus(reqType)
}
