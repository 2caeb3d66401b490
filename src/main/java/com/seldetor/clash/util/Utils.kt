/*
 * Reads device identifiers: the ANDROID_ID setting and a local IPv4 address taken from the network
 * interfaces.
 */
package com.seldetor.clash.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface

object Utils {
    /**
     * The device's ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    fun getUniqueID(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * The first IPv4 address of an interface that is up and not loopback, else "127.0.0.1".
     */
    fun getIPAddress(): String = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.1"
}
