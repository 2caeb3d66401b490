/*
 * Declares the calls passed between the app and its service. The observers receive fetch statuses
 * and log lines, and IRemoteService hands out the clash and profile managers, which Binders.kt
 * wraps and unwraps.
 */
package com.pelvarel.vpn.service.remote

import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.core.model.LogMessage

interface IFetchObserver {
    fun updateStatus(status: FetchStatus)
}

interface ILogObserver {
    fun newItem(log: LogMessage)
}

interface IRemoteService {
    fun clash(): IClashManager

    fun profile(): IProfileManager
}

/**
 * The app's keys, each derived from the signing digest it is handed.
 */
interface IClashManager {
    fun getSS1(signature: String): String

    fun getSS2(signature: String): String

    fun getRegisterKey(signature: String): String

    fun getRegisterKiv(signature: String): String
}

/**
 * IProfileManager declares no methods, so its delegate has nothing to forward.
 */
interface IProfileManager
