/*
 * Buffers analytics events of one EventType in memory, mirrors them to disk and uploads them in
 * batches through NetworkClient. Stored events are loaded when the handler is built. Calls to
 * start and handleEvents, lifecycle callbacks, config changes and a countdown timer all lead to
 * performSync, which fetches a token and passes it to uploadEvents. Uploads happen only after
 * start, and only when forced or once the list reaches the group size. isSyncing allows one
 * request at a time. A successful response removes the sent events and checks again; an expired or
 * revoked token error adjusts the token and retries.
 */
package com.talvotix.sdk.analytics

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer

import com.talvotix.sdk.analytics.events.EventModel
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.network.storeRequestPayload
import com.talvotix.sdk.network.model.ErrorResponse
import com.talvotix.sdk.network.model.expiredTokenError
import com.talvotix.sdk.network.model.revokedTokenError
import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.StoreResponse
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import retrofit2.HttpException

@Suppress("UNCHECKED_CAST", "TooManyFunctions")
internal class EventHandler<T : EventModel>(
    private val classOf: Class<T>,
    private val context: Context,
    private var client: NetworkClient,
    private val authManager: AuthorizationManager,
    private val type: EventType,
) {
    /**
     * Set only after stored events have been merged into eventsList; storeUnsentEvents does
     * nothing before then.
     */
    private val isInitialized = AtomicBoolean()
    private val isStarted = AtomicBoolean()
    /**
     * True from posting a batch until its response or error arrives; uploadEvents skips while it
     * is set.
     */
    private val isSyncing = AtomicBoolean()
    private var config: AnalyticsConfiguration? = null
    /**
     * Holds every unsent event, including a batch being posted; sent events are removed only after
     * a successful response.
     */
    private val eventsList = CopyOnWriteArrayList<T>()
    private var syncTimer: CountDownTimer? = null

    private val storage: AnalyticsEventStorage<T> by lazy {
        AnalyticsEventStorage(context, type)
    }

    /**
     * A configured value wins over the per-type default; for example, SESSION_EVENT with no config
     * needs 10 buffered events before a non-forced upload.
     */
    private val groupMinSize: Int
        get() {
            return config?.groupSize ?: getGroupSize(type)
        }

    /**
     * Null means no periodic timer; for example, APP_LAUNCH with no config gets none.
     */
    private val maxSyncInterval: Int?
        get() {
            return config?.syncIntervalInSeconds ?: getSyncInterval(type)
        }

    /**
     * Loading begins as soon as the handler is constructed, before start is called.
     */
    init {
        initWithStorage()
    }

    /**
     * Only the first call sets isStarted and forces a sync; events handled before that stay
     * buffered.
     */
    fun start() {
        if (isStarted.get()) {
            return
        }
        isStarted.set(true)
        performSync(true)
    }

    fun onForeground() {
        // For example, IMPRESSION with no config counts down 10 × 1000 = 10000 ms and then forces
        // a sync.
        maxSyncInterval?.let { seconds ->
            startSyncTimer(seconds * 1000L) // to milliseconds
        }
    }

    fun onBackground() {
        syncTimer?.let {
            it.cancel()
        }
        // Dropped, so an upload finishing in background does not restart it; onForeground starts
        // a new one.
        syncTimer = null
        // A forced sync sends whatever is buffered, whatever the group size.
        performSync(true)
    }

    fun handleEvents(events: List<T>) {
        eventsList.addAll(events)
        // Events are persisted first, so they survive if the non-forced sync below does not upload
        // them.
        storeUnsentEvents()
        performSync(false)
    }

    fun reset() {
        storage.reset()
    }

    fun setupAnalyticsConfig(config: AnalyticsConfiguration) {
        this.config = config
        onConfigChanged()
    }

    fun resetAnalyticsConfig() {
        config = null
        onConfigChanged()
    }

    /**
     * Re-checks the buffer against the new group size, then replaces the timer with one using the
     * new interval; if the interval is now null, no timer remains.
     */
    private fun onConfigChanged() {
        performSync(false)
        syncTimer?.cancel()
        syncTimer = null
        maxSyncInterval?.let { seconds ->
            startSyncTimer(seconds * 1000L) // to milliseconds
        }
    }

    private fun startSyncTimer(timeInMillis: Long) {
        val timer = object : CountDownTimer(timeInMillis, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            // Restarting the same timer object makes the countdown repeat until it is cancelled.
            override fun onFinish() {
                performSync(true)
                restartTimer()
            }
        }
        timer.start()
        syncTimer = timer
    }

    /**
     * Also called after each upload outcome, so the countdown starts again at the full interval;
     * it does nothing when there is no timer.
     */
    private fun restartTimer() {
        syncTimer?.let {
            it.cancel()
            it.start()
        }
    }

    @SuppressLint("CheckResult")
    private fun initWithStorage() {
        // Reads from disk on an IO thread; the merge and the forced sync run on the main thread.
        Single.fromCallable {
            storage.loadEvents(classOf)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                eventsList.addAll(it)
                isInitialized.set(true)
                performSync(true)
            }
    }

    private fun performSync(isForced: Boolean) {
        // Returns before fetching a token when not started or when nothing is buffered.
        if (!isStarted.get() || eventsList.isEmpty()) {
            return
        }
        authManager.fetchAuthorizationToken { result ->
            result.onSuccess { token ->
                uploadEvents(token, isForced)
            }.onFailure {
                Logger.logError("Failed to fetch authorization token.", it)
            }
        }
    }

    /**
     * Writes the whole current list on an IO thread, so disk always reflects the latest
     * eventsList.
     */
    private fun storeUnsentEvents() {
        if (!isInitialized.get())
            return
        Single.fromCallable {
            storage.saveList(eventsList, classOf)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Synchronized together with the isSyncing check, so two token callbacks cannot both post. For
     * example, with SESSION_EVENT and no config, nine buffered non-forced events are skipped and
     * the tenth triggers a post.
     */
    @Synchronized
    private fun uploadEvents(token: String, isForced: Boolean) {
        if (eventsList.isEmpty() || isSyncing.get())
            return
        if (isForced || eventsList.size >= groupMinSize) {
            // Upload events
            isSyncing.set(true)
            // Sends a snapshot, so events added during the request stay in the list after a
            // success removes the posted ones.
            postEvents(token, eventsList.toList(), isForced)
        }
    }

    @SuppressLint("CheckResult")
    private fun postEvents(token: String, list: List<T>, isForced: Boolean) {
        // The batch is tagged with type.key, for example "Impression" for IMPRESSION.
        val payload = storeRequestPayload(type.key, list)
        client.store(token, payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.log("postEvents() : Succeded modelType=${type} count=${list.size}")
                isSyncing.set(false)
                onTrackSucceeded(it, list)
                restartTimer()
            }, {
                Logger.log("postEvents() : Failed modelType=${type} count=${list.size}")
                isSyncing.set(false)
                onTrackFailed(payload, token, it, isForced)
                restartTimer()
            })
    }

    /**
     * A response without success leaves the events buffered for a later sync. After removal, the
     * non-forced sync sends the rest only if enough remain.
     */
    private fun onTrackSucceeded(response: StoreResponse, list: List<T>) {
        if (response.success) {
            eventsList.removeAll(list)
            storeUnsentEvents()
            performSync(false)
        }
    }

    /**
     * Failures other than HTTP errors are logged and the events stay buffered. For HTTP errors the
     * body is parsed as ErrorResponse. An expired token is marked for reissue and a revoked one is
     * reset; both then retry with the same forced flag. Any other error is logged with its
     * payload.
     */
    private fun onTrackFailed(
        payload: JSONRPCPayload,
        token: String,
        error: Throwable,
        isForced: Boolean,
    ) {
        if (error !is HttpException) {
            Logger.logError("Failed to track events.", error)
            return
        }
        val errorBody = error.response()?.errorBody()?.string()
        if (errorBody != null) {
            val errorResponse = JsonFacade.fromJson(errorBody, ErrorResponse::class.java)
            if (errorResponse != null) {
                if (errorResponse.expiredTokenError) {
                    authManager.markTokenForReissue(token)
                    performSync(isForced)
                    return
                } else if (errorResponse.revokedTokenError) {
                    authManager.resetToken(token)
                    performSync(isForced)
                    return
                }
            }
        }

        Logger.logError("Failed to store events. Error: ${errorBody}. Request payload: ${JsonFacade.toJson(payload)}")
    }
}


/**
 * The when is exhaustive, so adding an EventType does not compile until it gets a batch size here.
 */
fun getGroupSize(type: EventType): Int {
    return when (type) {
        EventType.APP_LAUNCH -> 1
        EventType.SESSION_EVENT -> 10
        EventType.SESSION_START_END -> 1
        EventType.TRACK_INSTALL -> 1
        EventType.TRANSACTION -> 1
        EventType.FIREBASE_MAPPING -> 1
        EventType.MAILING_STATUS_MAPPING -> 1
        EventType.IMPRESSION -> 10
        EventType.IRON_SOURCE_ADS_IMPRESSION -> 10
        EventType.APPLOVIN_ADS_IMPRESSION -> 10
        EventType.IMPRESSION_FAIL -> 1
        EventType.TRIAL_ACTIVATION -> 1
        EventType.PAID_SUBSCRIPTION_ACTIVATION -> 1
        EventType.IN_APP -> 1
        EventType.CLICK -> 1
        EventType.ADS_CLICK -> 1
    }
}

/**
 * Only SESSION_EVENT, IMPRESSION and the two ad impression types get a default timer; null
 * disables it.
 */
fun getSyncInterval(type: EventType): Int? {
    // interval in seconds
    return when (type) {
        EventType.APP_LAUNCH -> null
        EventType.SESSION_EVENT -> 60
        EventType.SESSION_START_END -> null
        EventType.TRACK_INSTALL -> null
        EventType.TRANSACTION -> null
        EventType.FIREBASE_MAPPING -> null
        EventType.MAILING_STATUS_MAPPING -> null
        EventType.IMPRESSION -> 10
        EventType.IRON_SOURCE_ADS_IMPRESSION -> 60
        EventType.APPLOVIN_ADS_IMPRESSION -> 60
        EventType.IMPRESSION_FAIL -> null
        EventType.TRIAL_ACTIVATION -> null
        EventType.PAID_SUBSCRIPTION_ACTIVATION -> null
        EventType.IN_APP -> null
        EventType.CLICK -> null
        EventType.ADS_CLICK -> null
    }
}
