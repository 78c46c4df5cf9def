/*
 * Days of the week that Gson reads from short lowercase codes, such as mon for MONDAY.
 */
package com.talvotix.sdk.model.internal

import com.google.gson.annotations.SerializedName

enum class WeekDay {
    @SerializedName("mon")
    MONDAY,
    @SerializedName("tue")
    TUESDAY,
    @SerializedName("wed")
    WEDNESDAY,
    /**
     * Thursday's code has four letters.
     */
    @SerializedName("thur")
    THURSDAY,
    @SerializedName("fri")
    FRIDAY,
    @SerializedName("sat")
    SATURDAY,
    @SerializedName("sun")
    SUNDAY
}
