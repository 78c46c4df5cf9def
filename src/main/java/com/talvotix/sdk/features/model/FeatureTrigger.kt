/*
 * Carries a trigger's conditions as Gson-mapped fields: four status values, referrer ids to
 * include or exclude, and four purchase lists. All fields are nullable and default to null.
 * getReferrerLimits and getPurchaseLimits read these lists and turn a null one into an empty set.
 */
package com.talvotix.sdk.features.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.CampaignAuthorizationStatus
import com.talvotix.sdk.model.CampaignInAppStatus
import com.talvotix.sdk.model.CampaignPayingStatus
import com.talvotix.sdk.model.CampaignSubscriptionStatus
import com.talvotix.sdk.model.PurchasedItem
import com.talvotix.sdk.model.ReferrerItem

@Keep
data class FeatureTrigger(
  @SerializedName("subscription_status")
  var subscriptionStatus: CampaignSubscriptionStatus? = null,

  @SerializedName("inapp_status")
  var inappStatus: CampaignInAppStatus? = null,

  @SerializedName("social_authorization_status")
  var authorizationStatus: CampaignAuthorizationStatus? = null,

  @SerializedName("paying_status")
  var payingStatus: CampaignPayingStatus? = null,

  @SerializedName("include_referrer_ids")
  var includeReferrerIds: List<ReferrerItem>? = null,

  @SerializedName("exclude_referrer_ids")
  var excludeReferrerIds: List<ReferrerItem>? = null,

  @SerializedName("exclude_if_all_purchased")
  var excludeIfAllPurchased: List<PurchasedItem>? = null,

  @SerializedName("exclude_if_any_purchased")
  var excludeIfAnyPurchased: List<PurchasedItem>? = null,

  @SerializedName("include_if_all_purchased")
  var includeIfAllPurchased: List<PurchasedItem>? = null,

  @SerializedName("include_if_any_purchased")
  var includeIfAnyPurchased: List<PurchasedItem>? = null
)
