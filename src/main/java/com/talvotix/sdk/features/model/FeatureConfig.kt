package com.talvotix.sdk.features.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FeatureConfig(
  @SerializedName("default")
  var defaultValue: Any? = null,

  @SerializedName("options")
  var options: List<FeatureOption> = listOf()
)
