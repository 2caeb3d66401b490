package com.seldetor.clash.net.http.entity

/**
 * The server addresses the app may use.
 */
class HostListRsp(val data: List<String>?)
