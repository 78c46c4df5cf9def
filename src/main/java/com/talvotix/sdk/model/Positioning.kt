/*
 * Gson-mapped positioning: start and end values, a period and an explicit position list, all
 * nullable.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class Positioning {

    @SerializedName("to_value")
    var endPosition: Int? = null

    @SerializedName("from_value")
    var startPosition: Int? = null

    @SerializedName("period")
    var period: Int? = null

    @SerializedName("in_list")
    var fixedPositions: Array<Int?>? = null
}
