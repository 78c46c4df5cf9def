/*
 * Resolves feature values from a main and a default configuration against the user's subscription,
 * in-app, authorization, referrer and purchased-product state. Each setup call stores a
 * configuration and resolves it into a plain key-to-value map, and each state change re-resolves
 * both maps. Whenever a resolved map differs from its previous contents, a Unit is pushed to a
 * BehaviorSubject. Typed getters read the main map first, fall back to the default map, and throw
 * until a setup call has run.
 */
package com.talvotix.sdk.features

import com.talvotix.sdk.core.CampaignsTracker
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.features.model.FeatureConfig
import com.talvotix.sdk.features.model.FeatureOption
import com.talvotix.sdk.features.model.getPurchaseLimits
import com.talvotix.sdk.features.model.getReferrerLimits
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.internal.isCorresponds
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.filterNotNullValues
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

internal class FeaturesProvider(
    private val campaignsTracker: CampaignsTracker,
    generalStorage: GeneralStorage,
) : Features {
    /**
     * Raw configurations as last passed to setup, kept so that state changes can re-resolve them;
     * null until the matching setup call.
     */
    private var featureConfig: Map<String, FeatureConfig>? = null
    private var defaultFeatureConfig: Map<String, FeatureConfig>? = null

    /**
     * Resolved values; a non-null value in either field marks the provider as initialized, even
     * when the map is empty.
     */
    private var features: Map<String, Any>? = null
    private var defaultFeatures: Map<String, Any>? = null

    /**
     * The initializer reads storage without running the setter, so construction triggers no
     * recomputation; assigning an equal value does nothing, while a different one re-resolves both
     * maps.
     */
    var subscriptionStatus: SubscriptionState =
        SubscriptionState.fromValue(generalStorage.subscriptionState)
        set(value) {
            val oldValue = field
            field = value
            if (oldValue != value) updateFeaturesOnTrigger()
        }
    var inAppStatus: InAppStatus =
        InAppStatus.fromValue(generalStorage.inAppStatus)
        set(value) {
            val oldValue = field
            field = value
            if (oldValue != value) updateFeaturesOnTrigger()
        }
    var authorizationStatus: AuthorizationStatus =
        AuthorizationStatus.fromValue(generalStorage.authorizationStatus)
        set(value) {
            val oldValue = field
            field = value
            if (oldValue != value) updateFeaturesOnTrigger()
        }
    var referrerId: String? = generalStorage.referrerId
        set(value) {
            val oldValue = field
            field = value
            if (oldValue != value) updateFeaturesOnTrigger()
        }

    /**
     * New subscribers receive the last emitted Unit at once; before any update they receive
     * nothing.
     */
    private val updateEventSubject: BehaviorSubject<Unit> = BehaviorSubject.create()

    /**
     * Emits only when the resolved values change, so repeating an equivalent configuration stays
     * silent; an empty configuration still yields a non-null map and counts as initialized.
     */
    fun setupFeatures(features: Map<String, FeatureConfig>) {
        featureConfig = features.filterNotNullValues()
        if (updateFeatureValues(featureConfig)) {
            updateEventSubject.onNext(Unit)
        }
    }

    fun setupDefaultFeatures(features: Map<String, FeatureConfig>) {
        defaultFeatureConfig = features.filterNotNullValues()
        if (updateDefaultFeatureValues(defaultFeatureConfig)) {
            updateEventSubject.onNext(Unit)
        }
    }

    /**
     * Purchase-limit triggers read campaignsTracker.allUsedProducts, so a purchase can change
     * which options match.
     */
    fun onProductPurchase() {
        updateFeaturesOnTrigger()
    }

    private fun isInitialized(): Boolean = features != null || defaultFeatures != null

    override fun observeUpdate(): Observable<Unit> = updateEventSubject

    /**
     * A main value of the wrong type, such as the string "true", is skipped rather than converted,
     * so the default value is used; if neither fits, an error is logged and false returned.
     */
    override fun getBoolean(key: String): Boolean {
        checkInitialization(key)
        return features?.get(key) as? Boolean
            ?: defaultFeatures?.get(key) as? Boolean
            ?: run {
                logValueNotFoundError(key, "Boolean")
                false
            }
    }

    override fun getString(key: String): String {
        checkInitialization(key)
        return features?.get(key) as? String
            ?: defaultFeatures?.get(key) as? String
            ?: run {
                logValueNotFoundError(key, "String")
                ""
            }
    }

    override fun getLong(key: String): Long {
        checkInitialization(key)
        // Any Number is accepted and truncated, so a stored 2.9 returns 2.
        return (features?.get(key) as? Number)?.toLong()
            ?: (defaultFeatures?.get(key) as? Number)?.toLong()
            ?: run {
                logValueNotFoundError(key, "Long")
                0L
            }
    }

    override fun getDouble(key: String): Double {
        checkInitialization(key)
        return (features?.get(key) as? Number)?.toDouble()
            ?: (defaultFeatures?.get(key) as? Number)?.toDouble()
            ?: run {
                logValueNotFoundError(key, "Double")
                0.0
            }
    }

    override fun getCustom(key: String): Map<String, Any> {
        checkInitialization(key)
        // The cast checks only that the value is a Map; its key and value types go unchecked.
        return features?.get(key) as? Map<String, Any>
            ?: defaultFeatures?.get(key) as? Map<String, Any>
            ?: run {
                logValueNotFoundError(key, "Custom")
                emptyMap()
            }
    }

    override fun <T> getCustomObject(
        key: String,
        objectClass: Class<T>,
    ): T? {
        checkInitialization(key)
        // A null result from createFromMap on the main value also falls through to the default
        // value.
        return (features?.get(key) as? Map<String, Any>)?.let {
            JsonFacade.createFromMap(it, objectClass)
        } ?: (defaultFeatures?.get(key) as? Map<String, Any>)?.let {
            JsonFacade.createFromMap(it, objectClass)
        } ?: run {
            logValueNotFoundError(key, objectClass.name)
            null
        }
    }

    override fun getCustomJsonData(key: String): String {
        checkInitialization(key)
        // Any non-null value is serialized, not only maps, so a Boolean feature yields its JSON
        // form.
        return features?.get(key)?.let {
            JsonFacade.toJson(it)
        } ?: defaultFeatures?.get(key)?.let {
            JsonFacade.toJson(it)
        } ?: run {
            logValueNotFoundError(key, "CustomJson")
            ""
        }
    }

    /**
     * Unlike the typed getters, these skip the initialization check and return an empty map before
     * setup.
     */
    override fun getAllFeatures(): Map<String, Any> = features ?: emptyMap()

    override fun getAllDefaultFeatures(): Map<String, Any> = defaultFeatures ?: emptyMap()

    @Suppress("UNCHECKED_CAST")
    private fun parseFeatureConfig(map: Map<String, Any>): Map<String, FeatureConfig> =
        map.map { (key, value) ->
            key to
                if ((value as? Map<String, Any>)?.containsKey("options") == true) {
                    JsonFacade.createFromMap((value as Map<String, Any>), FeatureConfig::class.java)
                        ?: FeatureConfig(defaultValue = value)
                } else {
                    FeatureConfig(defaultValue = value)
                }
        }.toMap()

    /**
     * Both updates run into separate values before combining; a direct || would skip the default
     * map whenever the main one changed, leaving it stale.
     */
    private fun updateFeaturesOnTrigger() {
        val isUpdatedRegularFeatures = updateFeatureValues(featureConfig)
        val isUpdatedDefaultFeatures = updateDefaultFeatureValues(defaultFeatureConfig)
        if (isUpdatedRegularFeatures || isUpdatedDefaultFeatures) {
            updateEventSubject.onNext(Unit)
        }
    }

    /**
     * Map equality is structural, so a rebuilt map with the same entries reports no change; a null
     * config yields null, so before setup nothing changes.
     */
    private fun updateFeatureValues(config: Map<String, FeatureConfig>?): Boolean {
        val oldValues = features
        features = buildFeatureValueMap(config)
        return oldValues != features
    }

    private fun updateDefaultFeatureValues(config: Map<String, FeatureConfig>?): Boolean {
        val oldValues = defaultFeatures
        defaultFeatures = buildFeatureValueMap(config)
        return oldValues != defaultFeatures
    }

    // Each key takes the value of its first option whose trigger matches the current state,
    // falling back to the configured default value.
    private fun buildFeatureValueMap(config: Map<String, FeatureConfig>?): Map<String, Any>? =
        config?.map { (key, fc) ->
            key to
                (
                    fc.options
                        .firstOrNull { isSuitable(it) }
                        ?.value
                        ?: fc.defaultValue
                )
        }?.toMap()?.filterNotNullValues()

    /**
     * Every non-null status condition must match; a null one is skipped because null == false is
     * false. Referrer and purchase limits are always checked, so a trigger with only
     * authorizationStatus set is judged on authorization plus those two limits.
     */
    private fun isSuitable(featureOption: FeatureOption): Boolean {
        val trigger = featureOption.trigger
        if (trigger.subscriptionStatus?.isCorresponded(subscriptionStatus) == false) return false
        if (trigger.inappStatus?.isCorresponded(inAppStatus) == false) return false
        if (trigger.authorizationStatus?.isCorresponded(authorizationStatus) == false) return false
        if (trigger.payingStatus?.isCorresponded(
                subscriptionStatus,
                inAppStatus,
            ) == false
        ) {
            return false
        }

        if (!trigger.getReferrerLimits().isCorresponds(
                referrerId,
            )
        ) {
            return false
        }

        if (!trigger.getPurchaseLimits().isCorresponds(campaignsTracker.allUsedProducts)
        ) {
            return false
        }

        return true
    }

    private fun logValueNotFoundError(
        key: String,
        type: String,
    ) {
        Logger.logError("No value of type '$type' was found by key '$key'.")
    }

    /**
     * Throws IllegalStateException until a setup call has produced at least one resolved map.
     */
    private fun checkInitialization(key: String) {
        if (!isInitialized()) {
            throw IllegalStateException("Can't access value for '$key'. Features were not initialized.")
        }
    }
}
