/*
 * Gson-mapped spot whose lateinit name throws if read before it is set.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class Spot {
    @SerializedName("name")
    lateinit var name: String
}
