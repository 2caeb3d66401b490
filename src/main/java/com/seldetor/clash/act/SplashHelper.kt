/*
 * Picks a working server host at startup. It asks candidate hosts for the host list in order,
 * stores the first non-empty answer in MMKV and reports success or failure through one callback.
 */
package com.seldetor.clash.act

import androidx.lifecycle.viewModelScope
import com.pelvarel.vpn.common.log.Log
import com.seldetor.clash.base.PublicViewMode
import com.seldetor.clash.net.http.HttpApi
import com.seldetor.clash.net.http.NetService
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fetches the host list from the current host, then from the other stored hosts, then from the
 * default one, and stores the first list that comes back.
 */
class SplashHelper(private val viewModel: PublicViewMode) {
    /**
     * Calls back, off the main thread, with true when a list was stored and false when every
     * source failed.
     */
    fun getHostWithFallback(callback: (Boolean) -> Unit) {
        // All network calls run on Dispatchers.IO. The callback runs on that worker thread, so any
        // UI work inside it must be posted to the main thread.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            val mmkv = MMKV.defaultMMKV()
            // An unset current_host decodes as an empty string, which the filter below drops.
            val current = mmkv.decodeString("current_host", "")!!
            // Try order is the current host, then each stored router_host, then DEFAULT_HOST, and
            // distinct keeps the first occurrence. Example: current "a" with stored {"a","b"}
            // gives a, b, then the default.
            val sources = (listOf(current) + mmkv.decodeStringSet("router_host", setOf())!! +
                NetService.DEFAULT_HOST).filter { it.isNotEmpty() }.distinct()
            for (host in sources) {
                // Any exception, whether from the network or from parsing, counts as a failed
                // source, and the loop moves on to the next host.
                val hosts = try {
                    NetService.instances.createHttps(HttpApi::class.java, host).getHostList().data
                } catch (e: Exception) {
                    Log.e("host list from $host failed: ${e.message}")
                    null
                }
                // A null or empty list also counts as a failure, so only a usable list ends the
                // search.
                if (!hosts.isNullOrEmpty()) {
                    // The stored host set is replaced with the new list, not merged into it.
                    mmkv.encode("router_host", hosts.toSet())
                    // current_host is kept while the new list still contains it. Otherwise the
                    // first listed host becomes current.
                    if (current !in hosts) mmkv.encode("current_host", hosts[0])
                    callback(true)
                    return@launch
                }
            }
            // This is reached only when every source failed or returned an empty list.
            callback(false)
        }
    }
}
