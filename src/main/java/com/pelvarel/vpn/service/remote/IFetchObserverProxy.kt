/*
 * Sends a FetchStatus to a remote IFetchObserver and waits for the transact call to return. It
 * packs the token and the status in the layout that IFetchObserverDelegate.onTransact reads.
 */
package com.pelvarel.vpn.service.remote

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import com.pelvarel.vpn.core.model.FetchStatus

class IFetchObserverProxy(
    val remote: IBinder
) : IFetchObserver {

    @Throws(RemoteException::class)
    override fun updateStatus(status: FetchStatus) {
        val _data = Parcel.obtain()
        val _reply = Parcel.obtain()
        try {
            _data.writeInterfaceToken(IFetchObserverDelegate.DESCRIPTOR)
            status.writeToParcel(_data, 0)
            remote.transact(IFetchObserverDelegate.TRANSACTION_updateStatus, _data, _reply, 0)
            // Rethrows any exception that the receiving side recorded in its reply.
            _reply.readException()
        } finally {
            _data.recycle()
            _reply.recycle()
        }
    }

}
