package com.talvotix.sdk.model.internal

import com.google.gson.annotations.SerializedName

/**
 * If Gson finds no name, operation or type key, reading that field throws
 * UninitializedPropertyAccessException.
 */
internal class EventParam {
    @SerializedName("name") lateinit var name: String
    @SerializedName("operation") lateinit var operation: String
    @SerializedName("type") lateinit var type: String
    @SerializedName("value") var value: Any? = null
    @SerializedName("from") var valueFrom: Int? = null
    @SerializedName("to") var valueTo: Int? = null
}
