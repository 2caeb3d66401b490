/*
 * Describes the server's endpoints for Retrofit. Each method is a suspend call that returns the
 * Gson-parsed body or throws. Paths are relative to the base URL that NetService.createHttps was
 * given, and every call carries the token header its client adds.
 */
package com.seldetor.clash.net.http

import com.seldetor.clash.entity.CheckLoginRsp
import com.seldetor.clash.entity.PayUploadParamData
import com.seldetor.clash.net.http.entity.AppVersionCheckRsp
import com.seldetor.clash.net.http.entity.HostListRsp
import com.seldetor.clash.net.http.entity.LoginRsp
import com.seldetor.clash.net.http.entity.PayRsp
import com.seldetor.clash.net.http.entity.RechargeInfoRsp
import com.seldetor.clash.net.http.entity.RegisterRsp
import com.seldetor.clash.net.http.entity.StartingBeans
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface HttpApi {
    /**
     * Resolved against whichever host the service was built for, which lets SplashHelper try one
     * host after another.
     */
    @GET("api/hosts")
    suspend fun getHostList(): HostListRsp

    @GET("api/splash")
    suspend fun getSplashBg(): StartingBeans

    /**
     * register and registerByEncryption post to the same path. Only the caller's field map tells
     * them apart.
     */
    @FormUrlEncoded
    @POST("api/register")
    suspend fun register(@FieldMap params: Map<String, String>): RegisterRsp

    @FormUrlEncoded
    @POST("api/register")
    suspend fun registerByEncryption(@FieldMap params: Map<String, String>): RegisterRsp

    /**
     * Sent as the form fields username and password.
     */
    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(@Field("username") username: String, @Field("password") password: String): LoginRsp

    /**
     * Sends no parameters besides the token header that NetService adds to every request.
     */
    @GET("api/checkLogin")
    suspend fun checkLogin(): CheckLoginRsp

    /**
     * version is the long version code that SplashAtyVM.appCheck reads from the package.
     */
    @GET("api/version")
    suspend fun appCheck(@Query("version") version: Long): AppVersionCheckRsp

    @Streaming
    @GET
    suspend fun downLoadFile(@Url url: String): ResponseBody

    /**
     * All three values are sent as query parameters, exactly as passed.
     */
    @GET("api/grades")
    suspend fun getPhRechargeInfo(
        @Query("tryGoogleId") tryGoogleId: String,
        @Query("phToken") phToken: String,
        @Query("userId") userId: String
    ): RechargeInfoRsp

    /**
     * Form fields. gradeId is 0 when the grade had no id.
     */
    @FormUrlEncoded
    @POST("api/pay")
    suspend fun pay(
        @Field("payWay") payWay: String,
        @Field("gradeId") gradeId: Int,
        @Field("payMode") payMode: String
    ): PayRsp

    /**
     * outTradeNo is empty when the trade had none.
     */
    @FormUrlEncoded
    @POST("api/orderPayment")
    suspend fun orderPayment(
        @Field("outTradeNo") outTradeNo: String,
        @Field("payModel") payModel: Int,
        @Field("payType") payType: Int,
        @Field("payParam") payParam: String
    ): PayRsp

    /**
     * The method string decides which kind of client secret the server returns.
     */
    @FormUrlEncoded
    @POST("api/clientSecret")
    suspend fun getPayClientSecret(@Field("gradeId") gradeId: Int, @Field("method") method: String): PayUploadParamData
}
