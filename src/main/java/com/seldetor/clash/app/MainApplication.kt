/*
 * Starts the process: it publishes itself in app, initialises MMKV and the logger before any
 * activity runs, and holds the data of the user who is logged in.
 */
package com.seldetor.clash.app

import android.app.Application
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.seldetor.clash.entity.UserInfo
import com.tencent.mmkv.MMKV

class MainApplication : Application() {
    companion object {
        /**
         * Assigned in onCreate, and CommonUtils.getApp asserts it non-null, so reading it earlier
         * fails.
         */
        var app: MainApplication? = null

        /**
         * The user data of the last successful check-login.
         */
        var userInfo: UserInfo? = null
            /**
             * Outside code writes it only through setUserInfo.
             */
            private set

        fun setUserInfo(data: UserInfo) {
            userInfo = data
        }
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        // MMKV must be initialised before any defaultMMKV call, and NetService and SplashHelper
        // make such calls.
        MMKV.initialize(this)
        Logger.addLogAdapter(AndroidLogAdapter())
    }
}
