/*
 * Client side of IRemoteService. Each method sends only the interface token, then turns the binder
 * returned in the reply into a manager object through unwrap.
 */
package com.pelvarel.vpn.service.remote

import android.os.IBinder
import android.os.Parcel

class IRemoteServiceProxy(val remote: IBinder) : IRemoteService {
    override fun clash(): IClashManager {
        val _data = Parcel.obtain()
        val _reply = Parcel.obtain()
        try {
            _data.writeInterfaceToken(IRemoteServiceDelegate.DESCRIPTOR)
            remote.transact(IRemoteServiceDelegate.TRANSACTION_clash, _data, _reply, 0)
            // The exception header is read before the binder, matching the order in which
            // IRemoteServiceDelegate writes them.
            _reply.readException()
            // A null binder in the reply fails here with a NullPointerException instead of being
            // returned.
            val _result = _reply.readStrongBinder()!!
            return _result.unwrap(IClashManager::class)
        } finally {
            _data.recycle()
            _reply.recycle()
        }
    }

    override fun profile(): IProfileManager {
        val _data = Parcel.obtain()
        val _reply = Parcel.obtain()
        try {
            _data.writeInterfaceToken(IRemoteServiceDelegate.DESCRIPTOR)
            remote.transact(IRemoteServiceDelegate.TRANSACTION_profile, _data, _reply, 0)
            _reply.readException()
            val _result = _reply.readStrongBinder()!!
            return _result.unwrap(IProfileManager::class)
        } finally {
            _data.recycle()
            _reply.recycle()
        }
    }

}
