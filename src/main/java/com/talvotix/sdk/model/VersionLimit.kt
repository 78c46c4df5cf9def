/*
 * Holds an optional version range from JSON from/to keys.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class VersionLimit {
    @SerializedName("from")
    var versionFrom: String? = null

    @SerializedName("to")
    var versionTo: String? = null
}
