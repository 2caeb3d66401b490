/*
 * Serves IRemoteService over Binder by answering two transaction codes, each of which returns a
 * manager object as a binder. For clash or profile, onTransact checks the DESCRIPTOR token and
 * asks impl for the manager. It then writes the no-exception header followed by the manager's
 * wrap() result, which IRemoteServiceProxy reads back in the same order.
 */
package com.pelvarel.vpn.service.remote

import android.os.Binder
import android.os.Parcel
import android.os.RemoteException

open class IRemoteServiceDelegate(
    private val impl: IRemoteService,
) : Binder(), IRemoteService {

    companion object {

        @JvmStatic
        val DESCRIPTOR: String = "com.pelvarel.vpn.service.remote.IRemoteService"

        /**
         * Codes 1 and 2 must stay equal to what IRemoteServiceProxy sends. Any other code falls
         * through to Binder's default handling.
         */
        @JvmStatic
        val TRANSACTION_clash: Int = 1
        @JvmStatic
        val TRANSACTION_profile: Int = 2

    }

    override fun getInterfaceDescriptor(): String? {
        return DESCRIPTOR
    }

    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            TRANSACTION_clash -> {
                reply ?: return false
                data.enforceInterface(DESCRIPTOR)
                val _result = clash()
                reply.writeNoException()
                reply.writeStrongBinder(_result.wrap())
                return true
            }

            TRANSACTION_profile -> {
                reply ?: return false
                data.enforceInterface(DESCRIPTOR)
                val _result = profile()
                reply.writeNoException()
                reply.writeStrongBinder(_result.wrap())
                return true
            }

            else -> return super.onTransact(code, data, reply, flags)
        }
    }

    override fun clash() = impl.clash()

    override fun profile() = impl.profile()

}
