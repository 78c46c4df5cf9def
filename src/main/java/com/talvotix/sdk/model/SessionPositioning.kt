/*
 * Holds the Gson-mapped "event" and "session" positioning values, both nullable.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class SessionPositioning {
    @SerializedName("event")
    var event: Positioning? = null
    @SerializedName("session")
    var session: Positioning? = null
}
