/*
 * Base view model for requests. Subclasses wrap each API call in doAsync, which publishes Loading,
 * then Success or Failure, on the one statusData that BaseActivity.observe routes to its hooks.
 */
package com.seldetor.clash.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldetor.clash.net.http.HttpApi
import com.seldetor.clash.net.http.HttpReqType
import com.seldetor.clash.net.http.HttpStatus
import com.seldetor.clash.net.http.NetService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class PublicViewMode : ViewModel() {
    /**
     * All request types share this one LiveData, and observers tell requests apart by reqType.
     */
    val statusData = MutableLiveData<HttpStatus>()

    /**
     * Builds a new Retrofit service on each call, aimed at current_host as stored at that moment,
     * so a host change applies to the next request.
     */
    protected fun api() = NetService.instances.createHttps(HttpApi::class.java)

    /**
     * Sets Loading, runs call off the main thread, then sets Success with its answer or Failure
     * with the error's message; each status is set on the main thread, so none is dropped.
     */
    fun doAsync(reqType: HttpReqType, call: suspend () -> Any) {
        // viewModelScope launches on the main dispatcher, which is why the value setter can be
        // used here.
        viewModelScope.launch {
            statusData.value = HttpStatus.Loading(reqType)
            statusData.value = try {
                // Any Exception becomes a Failure, including Retrofit's HttpException for a
                // non-2xx reply. An error code inside a parsed answer still arrives as Success.
                HttpStatus.Success(reqType, withContext(Dispatchers.IO) { call() })
            } catch (e: Exception) {
                // An exception without a message falls back to toString, so msg is never null.
                HttpStatus.Failure(reqType, e.message ?: e.toString())
            }
        }
    }
}
