/*
 * Reads the device advertising id once GDPR consent is granted, stores it, and forces an
 * authorization token refresh whenever the stored value changes. setup() either fetches right away
 * or waits for consent. The blocking lookup runs on the io scheduler, and its result is handled on
 * the main thread. There, a limited-tracking flag turns the id into null before it is compared
 * with the stored value.
 */
package com.talvotix.sdk.core

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.utils.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

internal class AdvertisingInfoController(
        private val context: Context,
        private val prefs: GeneralStorage,
        private val authManager: AuthorizationManager
) {

    @SuppressLint("CheckResult")
    fun setup() {
        if (prefs.isGdprGranted) {
            fetchAdvertisingInfo()
        } else {
            // Only the first true value of the consent stream starts the fetch, because of filter
            // and take(1); later consent changes do nothing here.
            whenGdprGranted { fetchAdvertisingInfo() }
        }
    }

    @SuppressLint("CheckResult")
    private fun fetchAdvertisingInfo() {
        Logger.log("Fetch Advertising Info")
        getAdvertisingInfo(context)
                .subscribe(::handleAdvertisingInfoResult) { Logger.logError("Failed to fetch advertising info.", it) }
    }

    private fun getAdvertisingInfo(context: Context): Single<AdvertisingIdClient.Info> {
        // getAdvertisingIdInfo blocks, so it is wrapped in a Single that runs on the io scheduler;
        // any exception becomes onError and is logged by fetchAdvertisingInfo.
        return Single.create<AdvertisingIdClient.Info> {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                it.onSuccess(adInfo)
            } catch (ex: Exception) {
                it.onError(ex)
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun handleAdvertisingInfoResult(info: AdvertisingIdClient.Info) {
        // Limited ad tracking clears the stored id
        val advertisingId = if (info.isLimitAdTrackingEnabled) null else info.id
        Logger.log("Handle ads result: $info")
        // Comparing before writing means an unchanged value, including null both times, neither
        // rewrites storage nor resets the token.
        if (prefs.advertisingId != advertisingId) {
            prefs.advertisingId = advertisingId
            authManager.resetTokenAndForceUpdate()
        }
    }

    @SuppressLint("CheckResult")
    private fun whenGdprGranted(function: () -> Unit) {
        prefs.gdprStatus
                .observe()
                .filter { it }
                .take(1)
                .subscribeBy(onNext = { function() })
    }
}
