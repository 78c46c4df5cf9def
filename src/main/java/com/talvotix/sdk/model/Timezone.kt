/*
 * Lists the two time references, serialized by Gson under matching names.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

enum class Timezone {
    @SerializedName("UTC")
    UTC,
    @SerializedName("CLIENT")
    CLIENT,
}
