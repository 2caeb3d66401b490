/*
 * Makes an IProfileManager usable as a Binder. It delegates to impl and identifies itself by a
 * fixed DESCRIPTOR.
 */
package com.pelvarel.vpn.service.remote

import android.os.Binder

/**
 * Binder of an IProfileManager in this process.
 */
open class IProfileManagerDelegate(
    private val impl: IProfileManager,
) : Binder(), IProfileManager by impl {

    companion object {

        @JvmStatic
        val DESCRIPTOR: String = "com.pelvarel.vpn.service.remote.IProfileManager"

    }

    /**
     * Reports the same DESCRIPTOR for every instance, whatever impl it wraps.
     */
    override fun getInterfaceDescriptor(): String? {
        return DESCRIPTOR
    }

}
