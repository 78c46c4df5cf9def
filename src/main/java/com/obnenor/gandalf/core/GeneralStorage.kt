/*
 * Persists the SDK's general state in one SharedPreferences file: each property reads its key with
 * a fixed default and writes through the core-ktx edit block, which applies the change
 * asynchronously rather than committing it. No value is cached in memory, so every read goes back
 * to the preferences and sees the latest applied write. Defaults are returned on reads but never
 * stored, so an unwritten key and one explicitly set to its default look the same. The only
 * per-instance input besides the context is the version string.
 */
package com.obnenor.gandalf.core

import android.content.Context
import androidx.core.content.edit
import com.obnenor.gandalf.core.prefs.BasePrefsStorage
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment

/**
 * version is used only to suffix the per-version session counter key, so two instances with
 * different versions count sessions separately.
 */
class GeneralStorage(context: Context, private val version: String): BasePrefsStorage(context, GENERAL_PREFS_NAME) {

    /**
     * Reads as an empty string until first written; the !! holds because a non-null default is
     * passed.
     */
    var firstInstalledVersion: String
        get() = prefs.getString(KEY_FIRST_INSTALLED_VERSION, "")!!
        set(value) {
            prefs.edit {
                putString(KEY_FIRST_INSTALLED_VERSION, value)
            }
        }

    /**
     * Zero means no first-launch time has been stored yet.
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
     * The key is the session counter key plus the version, e.g. version "2.1" gives
     * "session_counter_2.1", so each new version starts from 0 while older versions' counters stay
     * in the file.
     */
    var sessionsPerVersion: Int
        get() {
            return prefs.getInt("${KEY_SESSION_COUNTER}_$version", 0)
        }
        set(value) {
            prefs.edit {
                putInt("${KEY_SESSION_COUNTER}_$version", value)
            }
        }

    var authToken: String
        get() {
            return prefs.getString(KEY_AUTH_TOKEN, "")!!
        }
        set(value) {
            prefs.edit {
                putString(KEY_AUTH_TOKEN, value)
            }
        }

    /**
     * After removal, authToken reads back as an empty string, the same as a token set to an empty
     * value.
     */
    fun removeAuthToken() {
        prefs.edit {
            remove(KEY_AUTH_TOKEN)
        }
    }

    /**
     * The set returned by SharedPreferences must not be mutated in place; build a new set and
     * assign it so the change is written.
     */
    var usedDefaultCampaignTypes: Set<String>
        get() {
            return prefs.getStringSet(KEY_USED_DEFAULT_CAMPAIGNS, emptySet())!!
        }
        set(value) {
            prefs.edit {
                putStringSet(KEY_USED_DEFAULT_CAMPAIGNS, value)
            }
        }

    /**
     * The three status properties are raw strings defaulting to the matching enum's stringValue;
     * nothing here checks that a written string belongs to that enum.
     */
    var subscriptionState : String
        get() {
            return prefs.getString(KEY_SUBSCRIPTION_STATE, SubscriptionState.INACTIVE.stringValue)!!
        }
        set(value) {
            prefs.edit {
                putString(KEY_SUBSCRIPTION_STATE, value)
            }
        }

    var inAppStatus: String
        get() {
            return prefs.getString(KEY_IN_APP_STATUS, InAppStatus.NEVER_PURCHASED.stringValue)!!
        }
        set(value) {
            prefs.edit {
                putString(KEY_IN_APP_STATUS, value)
            }
        }

    var authorizationStatus: String
        get() {
            return prefs.getString(KEY_AUTHORIZATION_STATUS, AuthorizationStatus.UNKNOWN.stringValue)!!
        }
        set(value) {
            prefs.edit {
                putString(KEY_AUTHORIZATION_STATUS, value)
            }
        }

    var languageConfig: String
        get() {
            return prefs.getString(KEY_LANGUAGE, "")!!
        }
        set(value) {
            prefs.edit {
                putString(KEY_LANGUAGE, value)
            }
        }

    /**
     * Stored by enum name and parsed back through Environment.fromValue; reads PROD's name when
     * nothing has been written.
     */
    var environment: Environment
        get() {
            val value = prefs.getString(KEY_ENVIRONMENT, Environment.PROD.name)!!
            return Environment.fromValue(value)
        }
        set(value) {
            prefs.edit {
                putString(KEY_ENVIRONMENT, value.name)
            }
        }

    var clientId: String
        get() {
            return prefs.getString(KEY_CLIENT_ID, "")!!
        }
        set(value) {
            prefs.edit {
                putString(KEY_CLIENT_ID, value)
            }
        }

    var purchasedInAppProducts: Set<String>
        get() = prefs.getStringSet(KEY_PURCHASED_INAPPS, emptySet())!!
        set(value) {
            prefs.edit {
                putStringSet(KEY_PURCHASED_INAPPS, value)
            }
        }

    var purchasedSubsProducts: Set<String>
        get() = prefs.getStringSet(KEY_PURCHASED_SUBS, emptySet())!!
        set(value) {
            prefs.edit {
                putStringSet(KEY_PURCHASED_SUBS, value)
            }
        }

    /**
     * This is the only nullable property: assigning null stores no value under the key, so later
     * reads return null again.
     */
    var referrerId: String?
        get() = prefs.getString(KEY_REFERRER, null)
        set(value) {
            prefs.edit {
                putString(KEY_REFERRER, value)
            }
        }

    var turnOffGeoIP: Boolean
        get() = prefs.getBoolean(KEY_GEO_IP, false)
        set(value) {
            prefs.edit {
                putBoolean(KEY_GEO_IP, value)
            }
        }

    /**
     * Defaults to true, unlike turnOffGeoIP, so counters update until explicitly turned off.
     */
    var shouldUpdateEventCounters: Boolean
        get() = prefs.getBoolean(KEY_UPDATE_EVENT_COUNTERS, true)
        set(value) {
            prefs.edit {
                putBoolean(KEY_UPDATE_EVENT_COUNTERS, value)
            }
        }

    /**
     * Reads 0 until the first daily reset time is written.
     */
    var lastDailyResetMillis: Long
        get() = prefs.getLong(KEY_LAST_DAILY_RESET_TIME, 0)
        set(value) {
            prefs.edit {
                putLong(KEY_LAST_DAILY_RESET_TIME, value)
            }
        }

    companion object {
        private const val GENERAL_PREFS_NAME = "gandalf.general.prefs"

        private const val KEY_FIRST_LAUNCH_DATE = "first_launch"
        private const val KEY_SESSION_COUNTER = "session_counter"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_USED_DEFAULT_CAMPAIGNS = "used_default_campaigns"
        private const val KEY_FIRST_INSTALLED_VERSION = "first_version"
        private const val KEY_SUBSCRIPTION_STATE = "subscription_state"
        private const val KEY_IN_APP_STATUS = "in_app_status"
        private const val KEY_AUTHORIZATION_STATUS = "authorization_status"
        private const val KEY_LANGUAGE = "language_config"
        private const val KEY_ENVIRONMENT = "environment"
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_PURCHASED_INAPPS = "purch_products"
        private const val KEY_PURCHASED_SUBS = "purch_subs_products"
        private const val KEY_REFERRER = "referrer"
        private const val KEY_GEO_IP = "geo_ip"
        private const val KEY_UPDATE_EVENT_COUNTERS = "update_event_counters"
        private const val KEY_LAST_DAILY_RESET_TIME = "last_daily_reset_time"
    }
}
