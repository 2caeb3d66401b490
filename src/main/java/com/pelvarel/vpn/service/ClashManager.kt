/*
 * Answers the four IClashManager key requests in-process, each by hashing a fixed name together
 * with the caller's signature string. Equal inputs always give equal keys, and no state is kept
 * between calls.
 */
package com.pelvarel.vpn.service

import android.content.Context
import com.pelvarel.vpn.service.remote.IClashManager
import java.security.MessageDigest

/**
 * Derives the app's AES keys and IVs from its signing digest: the first 16 hex digits of
 * SHA-256("<name>:<digest>"), so another signature gives other keys.
 */
class ClashManager(context: Context) : IClashManager {
    override fun getSS1(signature: String) = derive("ss1", signature)

    override fun getSS2(signature: String) = derive("ss2", signature)

    override fun getRegisterKey(signature: String) = derive("register_key", signature)

    override fun getRegisterKiv(signature: String) = derive("register_iv", signature)

    /**
     * For example, derive("ss1", s) hashes the UTF-8 bytes of "ss1:" + s and prints the 32 digest
     * bytes as 64 lower-case hex digits. It keeps the first 16, that is the first 8 bytes. %02x
     * treats a Byte as unsigned, so -1 prints as ff and every byte gives exactly two digits.
     */
    private fun derive(name: String, signature: String): String =
        MessageDigest.getInstance("SHA-256").digest("$name:$signature".toByteArray())
            .joinToString("") { "%02x".format(it) }.substring(0, 16)
}
