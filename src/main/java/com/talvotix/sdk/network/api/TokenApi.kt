/*
 * Retrofit endpoints for obtaining a token. getToken sends no Authorization header, while
 * reissueToken needs one to renew the token.
 */
package com.talvotix.sdk.network.api

import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.TokenResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

interface TokenApi {
    @POST
    fun getToken(@Url url: String, @Body data: JSONRPCPayload): Observable<TokenResponse>

    @POST
    fun reissueToken(@Url url: String, @Header("Authorization") authHeader: String, @Body data: JSONRPCPayload): Observable<TokenResponse>
}
