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
    fun getSS1(sing: String): String

    fun getSS2(sing: String): String

    fun getRegisterKey(sing: String): String

    fun getRegisterKiv(sing: String): String
}

interface IProfileManager
