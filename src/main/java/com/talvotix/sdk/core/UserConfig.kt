package com.talvotix.sdk.core

import android.content.Context
import com.talvotix.sdk.model.config.Application
import com.talvotix.sdk.model.config.Device
import com.talvotix.sdk.model.config.User
import com.talvotix.sdk.utils.extensions.countryCode
import com.talvotix.sdk.utils.extensions.languageWithRegion

/**
 * Manages user, device, and application configuration details, including localization and
 * geolocation preferences, as well as tracking of used default campaign types.
 *
 * @property application The application-specific configuration.
 * @property user The user-specific configuration.
 * @property turnOffGeoIP Flag indicating whether GeoIP lookup should be disabled.
 * @property device The device-specific configuration built from the provided `Context`.
 */
data class UserConfig(
    private val context: Context,
    private val storage: GeneralStorage,
    val application: Application,
    val user: User,
    var turnOffGeoIP: Boolean?
) {

    /**
     * Device-specific configuration constructed based on the provided `Context`.
     */
    val device = Device(context)

    /**
     * Retrieves the user's country code.
     *
     * @return The country code.
     */
    fun getCountry(): String = context.countryCode

    /**
     * Retrieves the user's language with region.
     *
     * @return The language and region.
     */
    fun getLanguage(): String = context.languageWithRegion

    /**
     * Retrieves the set of default campaign types that have been used.
     *
     * @return A set of strings representing the used default campaign types.
     */
    fun getUsedDefaultCampaignTypes(): Set<String> = storage.usedDefaultCampaignTypes

    /**
     * Adds a type to the set of used default campaign types.
     *
     * @param type The campaign type to be added to the set.
     */
    fun addUsedDefaultCampaignType(type: String) {
        // A new set is built and assigned back, so storage receives a whole replacement value
        // instead of a changed set it already handed out; adding a type already present still
        // rewrites it.
        val current = HashSet(getUsedDefaultCampaignTypes())
        current.add(type)
        storage.usedDefaultCampaignTypes = current
    }

    /**
     * Resets the set of used default campaign types by clearing its stored value.
     */
    fun resetUsedDefaultCampaignTypes() {
        // An empty set is stored instead of removing the value, so later reads return an empty
        // set.
        storage.usedDefaultCampaignTypes = emptySet()
    }
}
