/*
 * The check-login answer as Gson fills it. Any field declared nullable may be absent from the
 * reply.
 */
package com.seldetor.clash.entity

class CheckLoginRsp(val code: Int, val msg: String?, val data: UserInfo?)

class UserInfo(
    val expired: Boolean?,
    val isPerfect: Boolean?,
    val userCommand: String?,
    val vpnExpireTime: Long
)
