/*
 * The login answer. Here code is a String, unlike CheckLoginRsp's Int, and every field may be
 * null.
 */
package com.seldetor.clash.net.http.entity

class LoginRsp(val code: String?, val message: String?, val data: LoginData?)

class LoginData(val vpnToken: String?, val phToken: String?, val userId: String?)
