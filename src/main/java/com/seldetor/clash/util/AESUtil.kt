/*
 * Encrypts text with AES/CBC/PKCS5 and reads the hex digests of a package's signing certificates.
 * encrypt uses the shared KEY2 and IV2, which callers set beforehand, while RegisterEncrypt takes
 * its key and IV directly.
 */
package com.seldetor.clash.util

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5 with 16-character keys and IVs, and the signing digests the keys derive from.
 */
object AESUtil {
    /**
     * encrypt reads this at call time. Callers must store a 16-, 24- or 32-byte key here, and a
     * 16-byte value in IV2, before encrypting.
     */
    var KEY2 = ""
    var IV2 = ""

    /**
     * The digests (upper-case hex, algorithm such as "SHA256") of the package's signing
     * certificates; empty when the package is unknown.
     */
    @Suppress("DEPRECATION")
    fun getSignInfo(context: Context, packageName: String, algorithm: String): List<String> = try {
        // Each certificate is hashed separately, giving one list entry per signature, and a fresh
        // MessageDigest is used for each.
        val info = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        info.signatures.orEmpty().map { byteArrayToHexStr(MessageDigest.getInstance(algorithm).digest(it.toByteArray())) }
    } catch (e: PackageManager.NameNotFoundException) {
        emptyList()
    }

    /**
     * A null text is encrypted as an empty string.
     */
    fun encrypt(text: String?): ByteArray = RegisterEncrypt(text ?: "", KEY2, IV2)

    fun RegisterEncrypt(text: String, key: String, iv: String): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // Key and IV are the UTF-8 bytes of the strings, so 16 ASCII characters give AES-128 with
        // a 16-byte IV.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        // PKCS5 padding always adds 1 to 16 bytes. For example, 20 bytes of text give 32 bytes of
        // ciphertext, and exactly 16 also give 32.
        return cipher.doFinal(text.toByteArray())
    }

    /**
     * Prints two upper-case hex digits per byte. For example, bytes 0x0A and 0xFF become "0AFF".
     */
    fun byteArrayToHexStr(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
