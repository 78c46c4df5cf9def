/*
 * Pairs an option value with the trigger conditions under which it applies.
 */
package com.talvotix.sdk.features.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FeatureOption(
  @SerializedName("value")
  var value: Any? = null,

  @SerializedName("trigger")
  var trigger: FeatureTrigger = FeatureTrigger()
)
