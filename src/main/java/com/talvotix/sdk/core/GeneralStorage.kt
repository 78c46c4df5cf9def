/*
 * Keeps the SDK's settings and user state in one SharedPreferences file, with each value exposed
 * as a property whose getter reads its key and whose setter writes it at once through the androidx
 * `edit` block. Getters return fixed fallbacks when a key is missing: empty strings, zero, false,
 * enum string values or null. Sets and the product date map are extended by helpers that read the
 * current value, copy it, add one entry and assign the copy back through the setter. GDPR consent
 * is both stored and pushed to `gdprStatus`. `mediaSource` combines three separately stored source
 * fields.
 */
package com.talvotix.sdk.core

import android.content.Context
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.core.prefs.BasePrefsStorage
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.network.Environment
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.ReactiveProperty
import com.talvotix.sdk.utils.extensions.versionName

/**
 * Uses the `prefs` and `context` provided by `BasePrefsStorage`, which is opened under the file
 * name `general.prefs`.
 */
class GeneralStorage(context: Context) : BasePrefsStorage(context, GENERAL_PREFS_NAME) {

    companion object {
        private const val GENERAL_PREFS_NAME = "general.prefs"

        private const val KEY_FIRST_INSTALLED_VERSION = "first_version"
        private const val KEY_FIRST_LAUNCH_DATE = "first_launch"

        private const val KEY_SESSION_COUNTER = "session_counter"
        private const val KEY_AUTH_TOKEN = "auth_token"

        private const val KEY_PRODUCTS_WITH_DATE = "purch_products_with_date"
        private const val KEY_PURCHASED_INAPPS = "purch_products"
        private const val KEY_PURCHASED_SUBS = "purch_subs_products"

        private const val KEY_SUBSCRIPTION_STATE = "subscription_state"
        private const val KEY_GDPR_STATUS = "gdpr_granted"
        private const val KEY_EVENTS_MIGRATED = "is_events_storage_migrated"
        private const val KEY_LAST_DAILY_RESET_TIME = "last_daily_reset_time"

        private const val KEY_IN_APP_STATUS = "in_app_status"
        private const val KEY_REMOTE_RATES_ETAG = "remote_rates_etag"
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_AUTHORIZATION_STATUS = "authorization_status"

        private const val KEY_APP_INSTANCE_ID = "app_instance_id"
        private const val KEY_LANGUAGE = "language_config"
        private const val KEY_USED_DEFAULT_CAMPAIGNS = "used_default_campaigns"
        private const val KEY_ENVIRONMENT = "environment"
        private const val KEY_UPDATE_EVENT_COUNTERS = "update_event_counters"
        private const val KEY_TRACKED_APP_INSTALLS = "tracked_app_installs"

        private const val KEY_ADJUST_ID = "adjust_id"
        private const val KEY_ADS_ID = "ads_id"
        private const val KEY_USED_FREE_PRODUCTS = "free_products"
        private const val KEY_REFERRER = "referrer"
        private const val KEY_GEO_IP = "geo_ip"
        private const val KEY_SOURCE_NETWORK = "source_network_name"
        private const val KEY_SOURCE_CAMPAIGN = "source_campaign_name"
        private const val KEY_SOURCE_AD_GROUP = "source_ad_group"
    }

    /**
     * Gets a value on each write to `isGdprGranted`; reading `isGdprGranted` never touches it.
     */
    val gdprStatus = ReactiveProperty<Boolean>()
    /**
     * True when no first version has been recorded or the stored one matches the running version.
     * With "2.1" stored, running "2.1" gives true and running "2.2" gives false. Nothing in this
     * class writes `firstInstalledVersion`, so callers must set it.
     */
    val isNewUser: Boolean
        get() {
        val value = firstInstalledVersion
        val version = context.versionName
        return value.isEmpty() || value == version
    }

    /**
     * The `!!` holds because the fallback passed to `getString` is non-null.
     */
    var firstInstalledVersion: String
        get() = prefs.getString(KEY_FIRST_INSTALLED_VERSION, "")!!
        set(value) {
            prefs.edit {
                putString(KEY_FIRST_INSTALLED_VERSION, value)
            }
        }

    /**
     * Reads 0 until a date is written.
     */
    var firstLaunchDate: Long
        get() = prefs.getLong(KEY_FIRST_LAUNCH_DATE, 0)
        set(value) {
            prefs.edit {
                putLong(KEY_FIRST_LAUNCH_DATE, value)
            }
        }

    var globalSessionCounter: Int
        get() = prefs.getInt(KEY_SESSION_COUNTER, 0)
        set(value) {
            prefs.edit {
                putInt(KEY_SESSION_COUNTER, value)
            }
        }

    /**
     * The key carries the running version, so version "3.0" uses "session_counter_3.0". Each new
     * version starts counting from 0, and keys from older versions stay in the file.
     */
    var sessionsPerVersion: Int
        get() = prefs.getInt("${KEY_SESSION_COUNTER}_${context.versionName}", 0)
        set(value) {
            prefs.edit {
                putInt("${KEY_SESSION_COUNTER}_${context.versionName}", value)
            }
        }
    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, "")!!
        set(value) {
            prefs.edit {
                putString(KEY_AUTH_TOKEN, value)
            }
        }

    /**
     * After removal the getter returns "" again, the same as an unset token.
     */
    fun removeAuthToken() {
        prefs.edit {
            remove(KEY_AUTH_TOKEN)
        }
    }

    /**
     * Android says a set returned by `getStringSet` must not be modified. Callers should assign a
     * new set instead of mutating this one.
     */
    var usedDefaultCampaignTypes: Set<String>
        get() = prefs.getStringSet(KEY_USED_DEFAULT_CAMPAIGNS, setOf())!!
        set(value) {
            prefs.edit {
                putStringSet(KEY_USED_DEFAULT_CAMPAIGNS, value)
            }
        }

    /**
     * The value is stored as a free string: the setter does not check it against
     * `SubscriptionState`, and only the fallback comes from the enum.
     */
    var subscriptionState: String
        get() = prefs.getString(KEY_SUBSCRIPTION_STATE, SubscriptionState.INACTIVE.stringValue)!!
        set(value) {
            prefs.edit {
                putString(KEY_SUBSCRIPTION_STATE, value)
            }
        }

    var inAppStatus: String
        get() = prefs.getString(KEY_IN_APP_STATUS, InAppStatus.NEVER_PURCHASED.stringValue)!!
        set(value) {
            prefs.edit {
                putString(KEY_IN_APP_STATUS, value)
            }
        }

    var authorizationStatus: String
        get() = prefs.getString(KEY_AUTHORIZATION_STATUS, AuthorizationStatus.UNKNOWN.stringValue)!!
        set(value) {
            prefs.edit {
                putString(KEY_AUTHORIZATION_STATUS, value)
            }
        }

    var languageConfig: String
        get() = prefs.getString(KEY_LANGUAGE, "")!!
        set(value) {
            prefs.edit {
                putString(KEY_LANGUAGE, value)
            }
        }

    /**
     * Falls back to "PROD" when unset. The setter writes the enum's `name`, so
     * `Environment.fromValue` must accept names for a written value to read back the same.
     */
    var environment: Environment
        get() {
            val envStr = prefs.getString(KEY_ENVIRONMENT, "PROD")!!
            return Environment.fromValue(envStr)
        }
        set(value) {
            prefs.edit {
                putString(KEY_ENVIRONMENT, value.name)
            }
        }

    var clientId: String
        get() = prefs.getString(KEY_CLIENT_ID, "")!!
        set(value) {
            prefs.edit {
                putString(KEY_CLIENT_ID, value)
            }
        }

    var purchasedInAppProducts: Set<String>
        get() = prefs.getStringSet(KEY_PURCHASED_INAPPS, setOf())!!
        set(value) {
            prefs.edit {
                putStringSet(KEY_PURCHASED_INAPPS, value)
            }
        }

    /**
     * Copies the stored set before adding because the returned set must not be changed. Adding an
     * id that is already present leaves the set as it was but still writes it.
     */
    fun addPurchasedInAppProduct(productId: String) {
        purchasedInAppProducts = purchasedInAppProducts.toMutableSet().apply {
            add(productId)
        }
    }

    /**
     * Kept as one JSON string. A missing key reads as "", which Gson turns into null, so the `?:`
     * gives an empty map. Malformed JSON is logged and also yields an empty map. The anonymous
     * `TypeToken` subclass keeps the `Map<String, Long>` type for parsing.
     */
    var productsByDate: Map<String, Long>
        get() {
            val json = prefs.getString(KEY_PRODUCTS_WITH_DATE, "").orEmpty()
            return try {
                JsonFacade.fromJson(json, object : TypeToken<Map<String, Long>>() {}.type) ?: mapOf()
            } catch (ex: Exception) {
                Logger.logError("Can't parse json string: $json", ex)
                mapOf()
            }
        }
        /**
         * Only `setProductReceiptDate` writes here, and each write re-serializes the whole map.
         */
        private set(value) {
            prefs.edit {
                putString(KEY_PRODUCTS_WITH_DATE, JsonFacade.toJson(value))
            }
        }

    /**
     * Writing null through `putString` removes the key, so the getter returns null again.
     */
    var adjustId: String?
        get() = prefs.getString(KEY_ADJUST_ID, null)
        set(value) {
            prefs.edit {
                putString(KEY_ADJUST_ID, value)
            }
        }

    var advertisingId: String?
        get() = prefs.getString(KEY_ADS_ID, null)
        set(value) {
            prefs.edit {
                putString(KEY_ADS_ID, value)
            }
        }

    var currencyRatesEtag: String?
        get() = prefs.getString(KEY_REMOTE_RATES_ETAG, null)
        set(value) {
            prefs.edit {
                putString(KEY_REMOTE_RATES_ETAG, value)
            }
        }

    var firebaseInstanceId: String?
        get() = prefs.getString(KEY_APP_INSTANCE_ID, null)
        set(value) {
            prefs.edit {
                putString(KEY_APP_INSTANCE_ID, value)
            }
        }

    /**
     * `gdprStatus` is notified inside the edit block, before the block's changes are applied to
     * the preferences.
     */
    var isGdprGranted: Boolean
        get() = prefs.getBoolean(KEY_GDPR_STATUS, false)
        set(value) {
            prefs.edit {
                putBoolean(KEY_GDPR_STATUS, value)
                gdprStatus.setValue(value)
            }
        }

    /**
     * Reads false until set to true.
     */
    var hasMigratedEventsStorage: Boolean
        get() = prefs.getBoolean(KEY_EVENTS_MIGRATED, false)
        set(value) {
            prefs.edit {
                putBoolean(KEY_EVENTS_MIGRATED, value)
            }
        }

    /**
     * 0 means no daily reset has been recorded.
     */
    var lastDailyResetMillis: Long
        get() = prefs.getLong(KEY_LAST_DAILY_RESET_TIME, 0L)
        set(value) {
            prefs.edit {
                putLong(KEY_LAST_DAILY_RESET_TIME, value)
            }
        }

    var purchasedSubsProducts: Set<String>
        get() = prefs.getStringSet(KEY_PURCHASED_SUBS, setOf())!!
        set(value) {
            prefs.edit {
                putStringSet(KEY_PURCHASED_SUBS, value)
            }
        }

    var referrerId: String?
        get() = prefs.getString(KEY_REFERRER, null)
        set(value) {
            prefs.edit {
                putString(KEY_REFERRER, value)
            }
        }

    /**
     * Defaults to true, so counters are updated until this is set to false.
     */
    var shouldUpdateEventCounters: Boolean
        get() = prefs.getBoolean(KEY_UPDATE_EVENT_COUNTERS, true)
        set(value) {
            prefs.edit {
                putBoolean(KEY_UPDATE_EVENT_COUNTERS, value)
            }
        }

    var sourceAdGroup: String?
        get() = prefs.getString(KEY_SOURCE_AD_GROUP, null)
        set(value) {
            prefs.edit {
                putString(KEY_SOURCE_AD_GROUP, value)
            }
        }

    var sourceCampaign: String?
        get() = prefs.getString(KEY_SOURCE_CAMPAIGN, null)
        set(value) {
            prefs.edit {
                putString(KEY_SOURCE_CAMPAIGN, value)
            }
        }

    var sourceNetwork: String?
        get() = prefs.getString(KEY_SOURCE_NETWORK, null)
        set(value) {
            prefs.edit {
                putString(KEY_SOURCE_NETWORK, value)
            }
        }

    /**
     * Unlike the other sets, this has a null fallback. Null means the key was never stored, which
     * is distinct from an empty set. Writing null removes the key.
     */
    var trackedAppInstalls: Set<String>?
        get() = prefs.getStringSet(KEY_TRACKED_APP_INSTALLS, null)
        set(value) {
            prefs.edit {
                putStringSet(KEY_TRACKED_APP_INSTALLS, value)
            }
        }

    /**
     * Stored under the `geo_ip` key; reads false until set.
     */
    var turnOffGeoIP: Boolean
        get() = prefs.getBoolean(KEY_GEO_IP, false)
        set(value) {
            prefs.edit {
                putBoolean(KEY_GEO_IP, value)
            }
        }

    /**
     * Read and extended the same way as the purchased sets, through `addUsedFreeProduct`.
     */
    var usedFreeProducts: Set<String>
        get() = prefs.getStringSet(KEY_USED_FREE_PRODUCTS, setOf())!!
        set(value) {
            prefs.edit {
                putStringSet(KEY_USED_FREE_PRODUCTS, value)
            }
        }

    /**
     * Follows the same copy-then-assign steps as `addPurchasedInAppProduct`, but on the
     * subscription set.
     */
    fun addPurchasedSubsProduct(productId: String) {
        purchasedSubsProducts = purchasedSubsProducts.toMutableSet().apply {
            add(productId)
        }
    }

    fun addUsedFreeProduct(productId: String) {
        usedFreeProducts = usedFreeProducts.toMutableSet().apply {
            add(productId)
        }
    }

    /**
     * Adds or replaces one entry. Stored {"a":100} with ("a", 200) becomes {"a":200}; adding ("b",
     * 50) then gives {"a":200,"b":50}.
     */
    fun setProductReceiptDate(productId: String, date: Long) {
        productsByDate = productsByDate.toMutableMap().apply {
            put(productId, date)
        }
    }

    /**
     * The getter builds a new `MediaSource` from the three stored keys on each read. The setter
     * makes three separate edits, so the fields are not written as one unit. A null field removes
     * its key.
     */
    var mediaSource: MediaSource
        get() = MediaSource(sourceNetwork, sourceCampaign, sourceAdGroup)
        set(value) {
            sourceNetwork = value.network
            sourceCampaign = value.campaign
            sourceAdGroup = value.adGroup
        }

}
