/*
 * The registration answer. Its data holds a nullable phone number.
 */
package com.seldetor.clash.net.http.entity

class RegisterRsp(val code: String?, val message: String?, val data: RegisterData?)

class RegisterData(val phoneNumber: String?)
