/*
 * Receives the progress of SplashAtyVM.downLoadFile: loading with a percent from 0 to 100, then
 * finish with the saved file's path, or error with a message.
 */
package com.seldetor.clash.listener

interface DownLoadListener {
    fun loading(progress: Int)

    fun finish(path: String)

    fun error(msg: String)
}
