/*
 * The splash answer: an exist flag and a nullable image value.
 */
package com.seldetor.clash.net.http.entity

class StartingBeans(val data: StartingData?)

class StartingData(val exist: Boolean, val img: String?)
