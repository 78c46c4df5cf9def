/*
 * Retrofit interface for the context call: each call supplies the full URL, the Authorization
 * header and the JSON-RPC payload, and gets an Observable response.
 */
package com.talvotix.sdk.network.api

import com.talvotix.sdk.network.model.ContextResponse
import com.talvotix.sdk.network.model.JSONRPCPayload

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

internal interface ContextApi {
    @POST
    fun getCampaignsContext(@Url url: String, @Header("Authorization") authHeader: String, @Body data: JSONRPCPayload): Observable<ContextResponse>
}
