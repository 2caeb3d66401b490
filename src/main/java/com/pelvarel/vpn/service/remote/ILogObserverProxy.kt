/*
 * Forwards each LogMessage to a remote ILogObserver in the parcel layout that ILogObserverDelegate
 * expects, then waits for the reply.
 */
package com.pelvarel.vpn.service.remote

import android.os.IBinder
import android.os.Parcel
import com.pelvarel.vpn.core.model.LogMessage

class ILogObserverProxy(
    val remote: IBinder
) : ILogObserver {

    override fun newItem(log: LogMessage) {
        val _data = Parcel.obtain()
        val _reply = Parcel.obtain()
        try {
            _data.writeInterfaceToken(ILogObserverDelegate.DESCRIPTOR)
            log.writeToParcel(_data, 0)
            remote.transact(ILogObserverDelegate.TRANSACTION_newItem, _data, _reply, 0)
            _reply.readException()
        } finally {
            _data.recycle()
            _reply.recycle()
        }
    }

}
