/*
 * Receives updateStatus calls arriving over Binder and hands them to the wrapped IFetchObserver,
 * with IFetchObserverProxy as the sending side. The proxy writes DESCRIPTOR and then a
 * FetchStatus. onTransact checks that token, rebuilds the status with FetchStatus.CREATOR and
 * forwards it to impl.
 */
package com.pelvarel.vpn.service.remote

import android.os.Binder
import android.os.Parcel
import android.os.RemoteException
import com.pelvarel.vpn.core.model.FetchStatus

open class IFetchObserverDelegate(
    private val impl: IFetchObserver,
) : Binder(), IFetchObserver {

    companion object {

        @JvmStatic
        val DESCRIPTOR: String = "com.pelvarel.vpn.service.remote.IFetchObserver"

        @JvmStatic
        val TRANSACTION_updateStatus: Int = 1

    }

    override fun getInterfaceDescriptor(): String? {
        return DESCRIPTOR
    }

    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            TRANSACTION_updateStatus -> {
                // A call sent without a reply parcel is not handled, and onTransact returns false.
                reply ?: return false
                data.enforceInterface(DESCRIPTOR)
                val status = FetchStatus.CREATOR.createFromParcel(data)!!
                updateStatus(status)
                reply.writeNoException()
                return true
            }

            else -> return super.onTransact(code, data, reply, flags)
        }
    }

    @Throws(RemoteException::class)
    override fun updateStatus(status: FetchStatus) = impl.updateStatus(status)

}
