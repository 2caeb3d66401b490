/*
 * Converts between the service interfaces and IBinder. wrap turns an implementation into a binder
 * that can be handed out, and unwrap turns a received binder back into the interface asked for.
 */
package com.pelvarel.vpn.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

/**
 * An implementation that is already a delegate is returned as it is, so wrapping twice never nests
 * one delegate inside another.
 */
fun IClashManager.wrap(): IBinder = this as? IClashManagerDelegate ?: IClashManagerDelegate(this)

fun IProfileManager.wrap(): IBinder = this as? IProfileManagerDelegate ?: IProfileManagerDelegate(this)

/**
 * The interface behind a binder: the object itself when it lives in this process, else the
 * interface's Proxy.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> IBinder.unwrap(type: KClass<T>): T {
    // A binder that already implements the type is cast directly, so an in-process delegate skips
    // the proxy.
    if (type.isInstance(this)) return this as T
    // Only the three types listed have proxies. Asking for any other type on a binder that does
    // not already implement it throws IllegalArgumentException.
    return when (type) {
        IFetchObserver::class -> IFetchObserverProxy(this)
        ILogObserver::class -> ILogObserverProxy(this)
        IRemoteService::class -> IRemoteServiceProxy(this)
        else -> throw IllegalArgumentException("no proxy for ${type.simpleName}")
    } as T
}
