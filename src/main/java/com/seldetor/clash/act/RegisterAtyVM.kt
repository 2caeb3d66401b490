/*
 * Sends the encrypted sign-up map through an HTTPS service created from HttpApi, running the call
 * via the inherited doAsync tagged with HttpReqType.REGISTER.
 */
package com.seldetor.clash.act

import android.util.Log

import com.seldetor.clash.base.PublicViewMode
import com.seldetor.clash.net.http.HttpApi
import com.seldetor.clash.net.http.HttpReqType
import com.seldetor.clash.net.http.NetService

class RegisterAtyVM : PublicViewMode() {

    fun registerByEncryption(params: Map<String, String>) {
        Log.e("data", "register ....")
        val httpService = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(
            HttpReqType.REGISTER
        ) { httpService.registerByEncryption(params) }
    }
}
