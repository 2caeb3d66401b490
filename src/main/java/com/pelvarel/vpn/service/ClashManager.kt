package com.pelvarel.vpn.service

import android.content.Context
import com.pelvarel.vpn.service.remote.IClashManager
import java.security.MessageDigest

/**
 * Derives the app's AES keys and IVs from its signing digest: the first 16 hex digits of
 * SHA-256("<name>:<digest>"), so another signature gives other keys.
 */
class ClashManager(context: Context) : IClashManager {
    override fun getSS1(sing: String) = derive("ss1", sing)

    override fun getSS2(sing: String) = derive("ss2", sing)

    override fun getRegisterKey(sing: String) = derive("register_key", sing)

    override fun getRegisterKiv(sing: String) = derive("register_iv", sing)

    private fun derive(name: String, sing: String): String =
        MessageDigest.getInstance("SHA-256").digest("$name:$sing".toByteArray())
            .joinToString("") { "%02x".format(it) }.substring(0, 16)
}
