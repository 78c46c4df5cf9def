/*
 * Converts amounts using currency rates kept in two case-insensitive maps: current rates, which
 * come from a disk cache or remote JSON, and default rates, which come from a bundled asset. init
 * starts three background loads whose results are applied on the main thread, so exchange finds no
 * rates until they arrive. A changed remote file replaces the current rates and is saved to disk
 * with its ETag for later conditional requests.
 */
package com.talvotix.sdk.currency

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.loadStringFromFile
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import java.util.TreeMap
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads currency rates and converts amounts with them
 */
internal class CurrencyRatesController(
  private val context: Context,
  private val httpClient: OkHttpClient,
  private val prefs: GeneralStorage,
  private val isEnabled: Boolean,
  private val defaultFilePath: String?
) {
  companion object {
    /** The url of the remote currency rates file; the system property talvotix.server replaces its host. */
    private const val REMOTE_RATES_URL = "https://rates.example/media/remote-constant/currency-rates.json"
  }

  /**
   * Case-insensitive keys let "usd" and "USD" find the same rate; values stay strings until
   * exchange parses them.
   */
  private val currentRatesMap = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
  private val defaultRatesMap = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
  /**
   * Lazy, so it is first built inside setupCachedRates on an IO thread.
   */
  private val storage by lazy { CurrencyRatesStorage(context) }

  fun init() {
    if (!isEnabled) {
      return
    }

    // The three loads run concurrently, so their results may arrive in any order.
    setupCachedRates()
    setupDefaultRates()
    loadRemoteRates()
  }

  /**
   * For example, amount 10.0 with rate "2.5" gives 4.0; the result is null when no rate exists,
   * the rate fails to parse, or the rate is not positive.
   */
  fun exchange(currency: String, amount: Double): Double? {
    val rateStr = currentRatesMap[currency] ?: defaultRatesMap[currency]
    if (rateStr == null) {
      Logger.logError("Can't find currency rate for $currency")
      return null
    } else {
      Logger.log("Currency rate for $currency is $rateStr")
    }

    val rate: Double
    try {
      rate = rateStr.toDouble()
    } catch (exception: NumberFormatException) {
      Logger.logError("Currency rate for $currency has incorrect number format: $rateStr}")
      return null
    }
    // Zero or negative rates are refused, so the division never gives infinity or a flipped sign.
    if (rate <= 0) {
      Logger.logError("Currency rate for $currency has incorrect value: $rate")
      return null
    }
    return amount / rate
  }

  @SuppressLint("CheckResult")
  private fun setupDefaultRates() {
    val defaultFilePath = defaultFilePath ?: return
    val maybeDefaultData = Single.fromCallable {
      val defaultData =
        context.assets.loadStringFromFile(defaultFilePath)

      // A null asset read gives an empty map, and the success callback still empties
      // defaultRatesMap.
      if (defaultData != null) {
        parseRates(defaultData)
      } else {
        emptyMap<String, String>()
      }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    maybeDefaultData.subscribeBy(onSuccess = {
      defaultRatesMap.clear()
      defaultRatesMap += it
    })
  }

  @SuppressLint("CheckResult")
  private fun setupCachedRates() {
    val maybeStoredData = Single.fromCallable {
      storage.loadData()
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    maybeStoredData.subscribeBy(onSuccess = {
      if (it.isNotEmpty() && currentRatesMap.isEmpty()) {
        currentRatesMap += it
      }
    })
  }

  @SuppressLint("CheckResult")
  private fun loadRemoteRates() {
    val maybeData = Single.fromCallable {
      // Null from a 304, an error status or an exception becomes an empty map, which the callback
      // ignores.
      downloadRemoteData() ?: emptyMap()
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    maybeData.subscribeBy(onSuccess = {
      if (it.isNotEmpty()) {
        currentRatesMap.clear()
        currentRatesMap += it
      }
    })
  }

  private fun downloadRemoteData(): Map<String, String>? {
    return try {
      // Use eTag to get remote file only when changes on server
      val request = Request.Builder()
        .url(System.getProperty("talvotix.server")?.let { it + java.net.URI(REMOTE_RATES_URL).path } ?: REMOTE_RATES_URL)
        .addHeader("If-None-Match", prefs.currencyRatesEtag ?: "")
        .addHeader("Cache-Control", "no-store")
        .build()
      val response = httpClient.newCall(request).execute()
      // We can return 304 if we already downloaded file
      if (response.code == 304) {
        // Not modified
        return null
      }
      // An error status keeps the cached rates and their ETag.
      if (!response.isSuccessful) return null
      val body = response.body ?: return null
      val data = body.byteStream()?.bufferedReader()?.use { it.readText() }
        ?: return null
      val rates = parseRates(data)
      // Rates and ETag are saved only after a 2xx body has been read, so a later 304 refers to the
      // rates on disk.
      storage.saveObject(rates)
      prefs.currencyRatesEtag = response.header("ETag")
      rates
    } catch (e: Throwable) {
      Logger.logError("Error while download remote currency file.", e)
      return null
    }
  }

  private fun parseRates(data: String): Map<String, String> {
    // Malformed or null JSON yields an empty map instead of an exception.
    return try {
      // TypeToken keeps the generic Map type at runtime, so the JSON object decodes as
      // string-to-string entries.
      val collectionType: Type = object : TypeToken<Map<String?, String?>?>() {}.type
      JsonFacade.fromJson(data, collectionType) ?: emptyMap()
    } catch (e: Exception) {
      Logger.logError("Can't parse currency rates: $data", e)
      emptyMap()
    }
  }
}
