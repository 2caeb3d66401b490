/*
 * The answer to the client-secret request. Both levels are nullable, so callers must check data
 * and clientSecret.
 */
package com.seldetor.clash.entity

class PayUploadParamData(val data: ClientSecret?)

class ClientSecret(val clientSecret: String?)
