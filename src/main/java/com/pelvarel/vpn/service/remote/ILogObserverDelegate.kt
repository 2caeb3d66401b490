/*
 * Binder receiver for ILogObserver. onTransact checks the DESCRIPTOR token written by
 * ILogObserverProxy, reads one LogMessage through LogMessage.CREATOR and passes it to the wrapped
 * impl through newItem.
 */
package com.pelvarel.vpn.service.remote

import android.os.Binder
import android.os.Parcel
import android.os.RemoteException
import com.pelvarel.vpn.core.model.LogMessage

open class ILogObserverDelegate(
    private val impl: ILogObserver,
) : Binder(), ILogObserver {

    companion object {

        @JvmStatic
        val DESCRIPTOR: String = "com.pelvarel.vpn.service.remote.ILogObserver"

        @JvmStatic
        val TRANSACTION_newItem: Int = 1

    }

    override fun getInterfaceDescriptor(): String? {
        return DESCRIPTOR
    }

    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            TRANSACTION_newItem -> {
                // Without a reply parcel the call is refused with false, so no exception status is
                // ever written back for it.
                reply ?: return false
                data.enforceInterface(DESCRIPTOR)
                val log = LogMessage.CREATOR.createFromParcel(data)!!
                newItem(log)
                // Marks success so that the proxy's readException returns normally.
                reply.writeNoException()
                return true
            }

            else -> return super.onTransact(code, data, reply, flags)
        }
    }

    override fun newItem(log: LogMessage) = impl.newItem(log)

}
