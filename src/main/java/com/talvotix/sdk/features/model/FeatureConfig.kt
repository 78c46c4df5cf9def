/*
 * Models a feature as a default value plus options read by Gson, and turns a trigger's referrer
 * and purchase lists into limit sets.
 */
package com.talvotix.sdk.features.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits

@Keep
data class FeatureConfig(
  @SerializedName("default")
  var defaultValue: Any? = null,

  @SerializedName("options")
  var options: List<FeatureOption> = listOf()
)

/**
 * Collects the referrer ids into a set, so a null list gives an empty set and duplicate ids
 * collapse.
 */
internal fun FeatureTrigger.getReferrerLimits(): ReferrerLimits = ReferrerLimits(
  this.includeReferrerIds?.map { it.id }?.toSet() ?: setOf(),
  this.excludeReferrerIds?.map { it.id }?.toSet() ?: setOf(),
)

/**
 * Sets are passed by position in the order exclude-all, exclude-any, include-all, include-any, and
 * a null list becomes an empty set.
 */
internal fun FeatureTrigger.getPurchaseLimits(): PurchaseLimits = PurchaseLimits(
  this.excludeIfAllPurchased?.map { it.product }?.toSet() ?: setOf(),
  this.excludeIfAnyPurchased?.map { it.product }?.toSet() ?: setOf(),
  this.includeIfAllPurchased?.map { it.product }?.toSet() ?: setOf(),
  this.includeIfAnyPurchased?.map { it.product }?.toSet() ?: setOf(),
)
