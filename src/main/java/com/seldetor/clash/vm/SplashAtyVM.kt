/*
 * The splash screen's view model. Most calls go through doAsync, with results reported on
 * statusData. appCheck reports the app's own version, and downLoadFile streams a file into the
 * cache and reports through a DownLoadListener instead.
 */
package com.seldetor.clash.vm

import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.viewModelScope
import com.seldetor.clash.base.PublicViewMode
import com.seldetor.clash.listener.DownLoadListener
import com.seldetor.clash.net.http.HttpReqType
import com.seldetor.clash.util.CommonUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashAtyVM : PublicViewMode() {
    fun getSplashBg() = doAsync(HttpReqType.SplashBg) { api().getSplashBg() }

    fun checkLogin() = doAsync(HttpReqType.CHECK_LOGIN) { api().checkLogin() }

    /**
     * register and registerByEncryption both report as REGISTER, so an observer cannot tell which
     * one answered.
     */
    fun register(params: Map<String, String>) = doAsync(HttpReqType.REGISTER) { api().register(params) }

    fun registerByEncryption(params: Map<String, String>) =
        doAsync(HttpReqType.REGISTER) { api().registerByEncryption(params) }

    fun login(user: String, psw: String) = doAsync(HttpReqType.LOGIN) { api().login(user, psw) }

    /**
     * Sends the app's own version code.
     */
    fun appCheck() {
        val app = CommonUtils.getApp()
        // getLongVersionCode combines versionCode and versionCodeMajor, so the value can exceed an
        // Int.
        val version = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
        // The version is read on the calling thread before the request starts.
        doAsync(HttpReqType.App_VERION_CHECK) { api().appCheck(version) }
    }

    /**
     * Streams url to the cache's apk/ folder, reporting progress in percent off the main thread,
     * then finish(path) or error(msg) on it.
     */
    fun downLoadFile(url: String, listener: DownLoadListener) {
        viewModelScope.launch {
            try {
                val path = withContext(Dispatchers.IO) {
                    // A failed request throws here and reaches error below.
                    val body = api().downLoadFile(url)
                    // Named after the URL's last path segment: ".../v2/app.apk" saves as
                    // cacheDir/apk/app.apk. An existing file of that name is overwritten.
                    val file = File(CommonUtils.getApp().cacheDir, "apk/" + url.substringAfterLast('/'))
                    // Creates cacheDir/apk if it is missing.
                    file.parentFile!!.mkdirs()
                    // contentLength is -1 when the server sends no length, and then no progress is
                    // reported.
                    val total = body.contentLength()
                    // use closes both streams, including when reading or writing fails.
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var done = 0L
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                // Example: 4,096,000 of 8,192,000 bytes gives 50. The product is
                                // computed as a Long, so large files do not overflow.
                                if (total > 0) listener.loading((done * 100 / total).toInt())
                            }
                        }
                    }
                    // The path is returned to the main-thread code that calls finish.
                    file.absolutePath
                }
                listener.finish(path)
            } catch (e: Exception) {
                // An exception without a message falls back to toString, so error always gets
                // text.
                listener.error(e.message ?: e.toString())
            }
        }
    }
}
