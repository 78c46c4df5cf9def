/*
 * Builds the SDK's backend calls for tokens, campaign context, analytics storage and purchase
 * validation. Each call returns an RxJava Observable that the caller subscribes to. Retrofit and
 * the three API interfaces are created lazily on first use and share one OkHttpClient and the
 * JsonFacade Gson. Each call also passes the current environment URL from storage. Token and
 * campaign requests resubscribe on error; reissue, store and validation run once.
 */
package com.talvotix.sdk.network

import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.core.UserConfig
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.network.api.AnalyticsApi
import com.talvotix.sdk.network.api.ContextApi
import com.talvotix.sdk.network.api.TokenApi
import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.StoreResponse
import com.talvotix.sdk.network.model.TokenResponse
import com.talvotix.sdk.network.model.VerifyPurchaseResponse
import com.talvotix.sdk.purchases.PurchaseRecord
import com.talvotix.sdk.utils.JsonFacade
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal class NetworkClient(
    private val httpClient: OkHttpClient,
    private val storage: GeneralStorage
) {

    /**
     * The base URL is read from storage.environment once, when first used. A later environment
     * change reaches requests only through the url argument.
     */
    private val client: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(storage.environment.url)
            .client(httpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(JsonFacade.gson))
            .build()
    }
    private val tokenApi by lazy { client.create(TokenApi::class.java) }
    private val contextApi by lazy { client.create(ContextApi::class.java) }
    private val analyticsApi by lazy { client.create(AnalyticsApi::class.java) }

    /**
     * Read again on every call, so it follows the current environment setting.
     */
    private val url: String
        get() {
            return storage.environment.url
        }

    fun requestToken(config: UserConfig): Observable<TokenResponse> {
        return tokenApi.getToken(
            url,
            tokenRequestPayload(config, storage.adjustId, storage.advertisingId)
        ).retry(RETRY_ATTEMPTS_NUMBER)
    }

    fun reissueToken(authToken: String): Observable<TokenResponse> {
        // Not retried, so an error goes straight to AuthorizationManager's error handling.
        return tokenApi.reissueToken(url, getAuthorizationHeader(authToken), tokenReissueRequestPayload())
    }

    fun requestCampaigns(
        authToken: String,
        campaignTypes: Set<String>,
        mediaSource: MediaSource
    ): Observable<CampaignsContext> {
        return contextApi.getCampaignsContext(
            url,
            getAuthorizationHeader(authToken),
            contextRequestPayload(disabledCampaignTypes = campaignTypes, source = mediaSource)
        ).retry(RETRY_ATTEMPTS_NUMBER).map { it.context }
    }

    fun store(authToken: String, payload: JSONRPCPayload): Observable<StoreResponse> {
        // The token is passed as given, without the "JWT " prefix used for token reissue and
        // campaigns.
        return analyticsApi.store(url, authToken, payload)
    }

    fun validatePurchase(authToken: String, purchase: PurchaseRecord): Observable<VerifyPurchaseResponse> {
        return analyticsApi.validatePurchase(url, authToken, purchaseRequestPayload(purchase))
    }

    private fun getAuthorizationHeader(authToken: String): String {
        // For example, "abc" becomes "JWT abc".
        return "JWT $authToken"
    }

    companion object {
        const val RETRY_ATTEMPTS_NUMBER = 3L
    }
}
