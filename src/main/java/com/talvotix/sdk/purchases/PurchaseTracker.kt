/*
 * Queues purchase records for server validation and keeps them in file storage until the server
 * accepts them. On construction it loads stored records on an IO thread, merges them into the
 * in-memory queue and sends them. New purchases are saved and sent at once. Each send fetches an
 * authorization token and uploads every queued record that is not already in flight. A success
 * removes and re-saves the record, while a failure goes through error handling and restarts the
 * one-minute timer. While in the foreground, the timer resends on each expiry; going to the
 * background cancels it and sends once.
 */
package com.talvotix.sdk.purchases

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.network.model.ErrorResponse
import com.talvotix.sdk.network.model.appSupportError
import com.talvotix.sdk.network.model.expiredTokenError
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.HttpException

internal class PurchaseTracker(private val context: Context,
                      private var client: NetworkClient,
                      private val authManager: AuthorizationManager) {

    companion object {
        /**
         * 60 * 1000 = 60,000 ms, so timer-driven resends happen once a minute.
         */
        private const val SYNC_TIME_MILLIS = 60 * 1000L
    }

    private var syncTimer: CountDownTimer? = null

    private val storage: PurchasesStorage by lazy { PurchasesStorage(context) }

    /**
     * Records the server has not yet accepted, and the list that gets persisted; copy-on-write
     * lets sendRecords keep iterating while callbacks remove entries.
     */
    private val unsentPurchases: CopyOnWriteArrayList<PurchaseRecord> = CopyOnWriteArrayList()
    /**
     * Records with an upload in flight; matching uses data-class equality over all four fields, so
     * two identical records count as one.
     */
    private val uploadingModels: CopyOnWriteArrayList<PurchaseRecord> = CopyOnWriteArrayList()

    private val isInitialized: AtomicBoolean = AtomicBoolean()

    init {
        initWithStorage()
    }

    fun onForeground() {
        startSyncTimer()
    }

    fun onBackground() {
        cancelSyncTimer()
        sendRecords()
    }

    /**
     * Validates purchase
     * @param purchase purchase model
     */
    fun validatePurchase(purchase: PurchaseRecord) {
        unsentPurchases.add(purchase)

        // Before the initial load finishes this save is skipped, and the record lives only in
        // memory until a later save.
        saveRecords()
        sendRecords()
    }

    fun reset() {
        storage.reset()
        unsentPurchases.clear()
    }

    @SuppressLint("CheckResult")
    private fun initWithStorage() {
        // Records loaded here are appended after any added while the load was running, and the
        // merge happens on the main thread.
        Single.fromCallable { storage.loadRecords() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    unsentPurchases.addAll(it)
                    isInitialized.set(true)
                    sendRecords()
                }
            )
    }

    private fun saveRecords() {
        // Skipping until loaded keeps a partial in-memory list from overwriting records still on
        // disk.
        if (!isInitialized.get()) return

        Single.fromCallable {
            storage.saveRecords(unsentPurchases)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    private fun sendRecords() {
        // An empty queue avoids a needless token fetch.
        if (unsentPurchases.isEmpty()) return

        authManager.fetchAuthorizationToken { tokenResult ->
            if (tokenResult.isSuccess) {
                // One token is shared by every upload in this pass.
                unsentPurchases.forEach { uploadRecord(tokenResult.getOrThrow(), it) }
            } else {
                Logger.logError("Failed to fetch authorization token.", tokenResult.exceptionOrNull())
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun uploadRecord(token: String, record: PurchaseRecord) {
        // Stops a record from being uploaded twice when sends overlap, such as a timer expiry
        // during a pending upload.
        if (uploadingModels.contains(record)) return

        uploadingModels.add(record)

        client.validatePurchase(token, record)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    uploadingModels.remove(record)
                    unsentPurchases.remove(record)
                    saveRecords()
                },
                {
                    uploadingModels.remove(record)
                    onError(record, token, it)
                    // Only has an effect once onForeground has created the timer; it then waits a
                    // full minute before retrying.
                    restartSyncTimer()
                }
            )
    }

    private fun onError(record: PurchaseRecord, token: String, e: Throwable) {
        // Non-HTTP failures are only logged, and the record stays queued for the next send.
        if (e !is HttpException) {
            Logger.logError("Failed to track events.", e)
        } else {
            val errorText = e.response()
                ?.errorBody()
                ?.string()

            Logger.logError("Failed to validate purchase. Error: $errorText. Record: $record")

            // With no error body, or a null parse result, handling stops and the record stays
            // queued.
            val error = errorText?.let {
                JsonFacade.fromJson(it, ErrorResponse::class.java)
            } ?: return

            // HTTP errors other than these two leave the record queued for a later retry.
            when {
                error.expiredTokenError -> {
                    // Marking the token lets the resend below obtain a fresh one before uploading
                    // the whole queue again.
                    authManager.markTokenForReissue(token)
                    sendRecords()
                }

                error.appSupportError -> {
                    Logger.log("Remove invalid purchase record for product=${record.productId}, since application doesn't managed.")
                    // Dropped permanently because a retry would fail the same way.
                    unsentPurchases.remove(record)
                    saveRecords()
                }
            }
        }
    }

    private fun startSyncTimer() {
        // The one-second ticks are unused. On finishing, the timer sends and restarts itself, so
        // it repeats until cancelled.
        syncTimer = object : CountDownTimer(SYNC_TIME_MILLIS, 1000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                sendRecords()
                restartSyncTimer()
            }
        }
        syncTimer?.start()
    }

    private fun restartSyncTimer() {
        // Restarting starts a full 60-second countdown from now, and does nothing before a timer
        // exists.
        syncTimer?.run {
            cancel()
            start()
        }
    }

    private fun cancelSyncTimer() {
        syncTimer?.cancel()
    }
}
