/*
 * The app-version answer. AppVersion says whether an upgrade exists, whether it is forced, where
 * the new package is and what text describes it.
 */
package com.seldetor.clash.net.http.entity

class AppVersionCheckRsp(val code: Int, val data: AppVersion?) {
    /**
     * data prints through AppVersion's data-class toString, so log lines show every field.
     */
    override fun toString() = "AppVersionCheckRsp(code=$code, data=$data)"
}

data class AppVersion(
    val isForce: Boolean,
    val isUpgrade: Boolean,
    val versionPath: String?,
    val illustrate: String?
)
