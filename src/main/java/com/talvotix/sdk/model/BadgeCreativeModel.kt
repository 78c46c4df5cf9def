package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Model that describes Badge creative
 *
 */
class BadgeCreativeModel {

    /**
     * Type of the Badge creative.
     */
    @SerializedName("type")
    lateinit var type: String

    /**
     * A content of the Badge creative
     */
    @SerializedName("info")
    lateinit var info: BadgeCreativeInfo
}
