/*
 * Retrofit endpoints for storing data and verifying purchases. Each call takes a full URL through
 * @Url, an Authorization header and a JSONRPCPayload body.
 */
package com.talvotix.sdk.network.api

import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.StoreResponse
import com.talvotix.sdk.network.model.VerifyPurchaseResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

interface AnalyticsApi {
    /**
     * Takes the payload built by storeRequestPayload.
     */
    @POST
    fun store(@Url url: String, @Header("Authorization") authHeader: String, @Body data: JSONRPCPayload): Observable<StoreResponse>

    @POST
    fun validatePurchase(@Url url: String, @Header("Authorization") authHeader: String, @Body data: JSONRPCPayload): Observable<VerifyPurchaseResponse>
}
