/*
 * Keeps a single auth token for the SDK. It returns the stored token when there is one; otherwise
 * it asks NetworkClient for a new token or reissues the stored one. While a request is in flight,
 * state stays LOADING and later callers only add their completion to callbacks, so all of them
 * share one network call. A success stores the token; both success and failure invoke every queued
 * completion once and then clear the queue. A revoked token, or an expired one during reissue,
 * removes the stored token if it is unchanged and starts a fresh request that the same queue waits
 * on.
 */
package com.talvotix.sdk.network

import android.annotation.SuppressLint
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.core.UserConfig
import com.talvotix.sdk.network.AuthorizationManager.State.IDLE
import com.talvotix.sdk.network.AuthorizationManager.State.LOADING
import com.talvotix.sdk.network.model.ErrorResponse
import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.TokenResponse
import com.talvotix.sdk.network.model.expiredTokenError
import com.talvotix.sdk.network.model.revokedTokenError
import com.talvotix.sdk.session.SessionCounter
import com.talvotix.sdk.session.isEmpty
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList
import retrofit2.HttpException

internal class AuthorizationManager(
    private val client: NetworkClient,
    private val storage: GeneralStorage,
    val config: UserConfig,

    sessionCounter: SessionCounter,
) {
    /**
     * Completions waiting for the current request. onSuccess and onFailure each invoke them once
     * and then empty the list.
     */
    private val callbacks = CopyOnWriteArrayList<((Result<String>) -> Unit)>()

    /**
     * Holds only the fresh-token subscription, so requestToken can dispose a previous one before
     * subscribing again. The reissue subscription is not kept here.
     */
    private var tokenRequestDisposable: Disposable? = null
    /**
     * When true, fetchAuthorizationToken skips the stored token and goes to getNewToken. It is
     * cleared by a successful response and by a revoked or expired error.
     */
    private var shouldReissueToken: Boolean = false

    /**
     * A LOADING value makes getNewToken only queue the completion. Every response or error path
     * that ends the request sets it back to IDLE.
     */
    @Volatile
    private var state: State = IDLE

    init {
        // An empty version-specific counter drops the token, so the next fetch cannot reuse it.
        if (sessionCounter.getVersionSpecificCounter().isEmpty()) {
            resetToken()
        }

        // For example, stored "en" and configured "de": "de" is saved and the token is dropped. An
        // empty stored value is handled the same way.
        if (storage.languageConfig.isEmpty() || storage.languageConfig != config.getLanguage()) {
            storage.languageConfig = config.getLanguage()
            resetToken()
        }
    }

    fun fetchAuthorizationToken(completion: ((Result<String>) -> Unit)? = null) {
        if (shouldReissueToken) {
            // Reissue is requested only when a stored token exists. With an empty store this
            // becomes a plain new-token request.
            getNewToken(completion, storage.authToken.isNotEmpty())
        } else {
            getToken(completion)
        }
    }

    /**
     * Sets the flag only for a non-empty token that equals the stored one. For example, with "abc"
     * stored, mark("abc") sets true, while mark("old") or mark("") sets false.
     */
    fun markTokenForReissue(token: String) {
        shouldReissueToken = token.isNotEmpty() && token == storage.authToken
    }

    fun resetToken() {
        Logger.log("Reset Token")
        storage.removeAuthToken()
    }

    /**
     * Calls requestToken directly, without changing state or queueing a completion. Its response
     * goes to whatever completions are queued at that moment.
     */
    fun resetTokenAndForceUpdate() {
        resetToken()
        requestToken()
    }

    /**
     * Returns true only if the given token is still the stored one, so a response for an old token
     * cannot erase a newer one.
     */
    fun resetToken(token: String): Boolean {
        return if (token == storage.authToken) {
            storage.removeAuthToken()
            true
        } else {
            false
        }
    }

    private fun getToken(completion: ((Result<String>) -> Unit)?) {
        val localToken = storage.authToken
        if (localToken.isNotEmpty()) {
            completion?.invoke(Result.success(localToken))
            return
        }
        // The false argument means an empty store always leads to a fresh request rather than a
        // reissue.
        getNewToken(completion, false)
    }

    /**
     * The shouldReissueToken parameter shadows the field and chooses between reissueToken and
     * requestToken.
     */
    private fun getNewToken(completion: ((Result<String>) -> Unit)?, shouldReissueToken: Boolean) {
        completion?.let {
            callbacks.add(it)
        }

        // A request is already running, so this caller's completion simply waits in callbacks.
        if (state == LOADING) {
            return
        }
        state = LOADING

        if (shouldReissueToken) reissueToken() else requestToken()
    }

    @SuppressLint("CheckResult")
    private fun requestToken() {
        Logger.log("Request Token")
        tokenRequestDisposable?.dispose()
        val observable = client.requestToken(config)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        tokenRequestDisposable = observable.subscribe(
            { processTokenResponse(it) },
            { processError(storage.authToken, it, tokenRequestPayload(config, storage.adjustId, storage.advertisingId), false) }
        )
    }

    @SuppressLint("CheckResult")
    private fun reissueToken() {
        val authToken = storage.authToken
        val observable = client.reissueToken(authToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(
            { processTokenResponse(it) },
            { processError(authToken, it, tokenReissueRequestPayload(), true) }
        )
    }

    private fun processTokenResponse(response: TokenResponse) {
        // Set before the callbacks run, so a completion that fetches again can start a new
        // request.
        state = IDLE
        val token = response.token
        if (token != null) onSuccess(token)
        else onFailure(IllegalStateException("Illegal state: result token is empty."))
    }

    private fun processError(authToken: String, error: Throwable, payload: JSONRPCPayload, resetTokenAndReloadOnExpired: Boolean) {
        // Only an HttpException yields a body. Any other error leaves it null and reports "Unknown
        // error".
        val errorBody = (error as? HttpException)?.response()?.errorBody()?.string()
        val errorResponse = errorBody?.let { JsonFacade.fromJson(it, ErrorResponse::class.java) }
        // A revoked token always triggers recovery. An expired token does so only when the flag is
        // true, which reissueToken passes.
        if (errorResponse?.revokedTokenError == true || (resetTokenAndReloadOnExpired && errorResponse?.expiredTokenError == true)) {
            shouldReissueToken = false
            // No new request if the stored token has already changed since this one was sent; the
            // state is then released and the queued callbacks get the failure.
            if (resetToken(authToken)) {
                // state stays LOADING and the callbacks remain queued, so the new request's
                // outcome reaches them.
                requestToken()
            } else {
                state = IDLE
                onFailure(Exception("Error: ${errorBody ?: "Unknown error"}. RequestBody: ${JsonFacade.toJson(payload)}"))
            }
        } else {
            state = IDLE
            onFailure(Exception("Error: ${errorBody ?: "Unknown error"}. RequestBody: ${JsonFacade.toJson(payload)}"))
        }
    }

    private fun onSuccess(token: String) {
        shouldReissueToken = false
        // Stored before the callbacks run, so a completion calling fetchAuthorizationToken gets
        // this token from getToken.
        storage.authToken = token
        callbacks.forEach {
            it.invoke(Result.success(token))
        }
        callbacks.clear()
    }

    private fun onFailure(error: Throwable) {
        callbacks.forEach {
            it.invoke(Result.failure(error))
        }
        callbacks.clear()
    }

    enum class State {
        IDLE,
        LOADING,
    }
}
