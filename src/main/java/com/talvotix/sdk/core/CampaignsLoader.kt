/*
 * Fetches the campaigns context from the network with an authorization token and publishes each
 * successful result to observers. A volatile IDLE/LOADING state makes load() return early while a
 * request chain is running. Success, a failed token fetch, non-HTTP errors and unrecognised HTTP
 * errors put the state back to IDLE. An expired or revoked token error instead adjusts the token
 * and repeats the chain while staying in LOADING.
 */
package com.talvotix.sdk.core

import android.annotation.SuppressLint
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.network.model.ErrorResponse
import com.talvotix.sdk.network.model.expiredTokenError
import com.talvotix.sdk.network.model.revokedTokenError
import com.talvotix.sdk.session.SessionCounter
import com.talvotix.sdk.session.isEmpty
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import okhttp3.ResponseBody
import retrofit2.HttpException

internal class CampaignsLoader(
        private val client: NetworkClient,
        private val authManager: AuthorizationManager,
        generalStorage: GeneralStorage,
        sessionCounter: SessionCounter,
        private val config: UserConfig
) {
    enum class State {
        IDLE,
        LOADING
    }

    @Volatile
    private var state = State.IDLE

    private val loadSubject: Subject<CampaignsContext> = PublishSubject.create()

    var mediaSource: MediaSource = generalStorage.mediaSource

    init {
        // When the version-specific session counter is empty, the used default campaign types are
        // reset; this happens at construction, before any request reads them.
        if (sessionCounter.getVersionSpecificCounter().isEmpty()) {
            config.resetUsedDefaultCampaignTypes()
        }
    }

    fun observeContextLoaded(): Observable<CampaignsContext> {
        // This returns the PublishSubject itself, so observers that subscribe late miss contexts
        // that were already loaded.
        return loadSubject
    }

    fun load() {
        // A call made while a request is in flight is dropped, not queued.
        if (state == State.LOADING) return

        Logger.log("Start context loading.")

        state = State.LOADING

        reloadCampaigns()
    }

    private fun reloadCampaigns() {
        // The token callback either passes the token on to the network request or ends loading
        // with an IDLE state.
        authManager.fetchAuthorizationToken { tokenResult ->
            if (tokenResult.isSuccess) {
                requestCampaigns(tokenResult.getOrNull()!!)
            } else {
                Logger.logError("Failed to fetch authorization token.", tokenResult.exceptionOrNull())
                state = State.IDLE
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun requestCampaigns(token: String) {
        client.requestCampaigns(token, config.getUsedDefaultCampaignTypes(), mediaSource)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    state = State.IDLE
                    loadSubject.onNext(it)
                }, { error ->
                    if (error is HttpException) {
                        // Only HTTP errors are checked for token problems; a missing error body
                        // gives a null errorResponse and falls to the else branch.
                        processErrorResponse(token, error.response()?.errorBody())
                    } else {
                        Logger.logError("Failed to request context.", error)
                        state = State.IDLE
                    }
                })
    }

    private fun processErrorResponse(token: String, errorBody: ResponseBody?) {
        val errorResponse = errorBody?.string()?.let { json ->
            JsonFacade.fromJson(json, ErrorResponse::class.java)
        }

        when {
            // The token is marked for reissue and the whole token-plus-request chain runs again,
            // with state left at LOADING so new load() calls stay blocked.
            errorResponse != null && errorResponse.expiredTokenError -> {
                authManager.markTokenForReissue(token)
                reloadCampaigns()
            }
            errorResponse != null && errorResponse.revokedTokenError -> {
                // A revoked token is reset rather than marked, then the chain is retried the same
                // way.
                authManager.resetToken(token)
                reloadCampaigns()
            }
            else -> {
                state = State.IDLE
            }
        }
    }
}
