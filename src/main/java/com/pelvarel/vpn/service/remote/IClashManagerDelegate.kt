/*
 * Makes an IClashManager usable as a Binder. Every interface call is delegated to impl, and the
 * binder identifies itself by DESCRIPTOR.
 */
package com.pelvarel.vpn.service.remote

import android.os.Binder

/**
 * Binder of an IClashManager in this process; its calls go straight to impl.
 */
open class IClashManagerDelegate(
    private val impl: IClashManager,
) : Binder(), IClashManager by impl {

    companion object {

        @JvmStatic
        val DESCRIPTOR: String = "com.pelvarel.vpn.service.remote.IClashManager"

    }

    /**
     * Reports the fixed DESCRIPTOR, so every instance identifies itself with the same interface
     * name.
     */
    override fun getInterfaceDescriptor(): String? {
        return DESCRIPTOR
    }

}
