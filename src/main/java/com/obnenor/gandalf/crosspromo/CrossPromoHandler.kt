/*
 * Opens the store page for a promoted package through the AppsFlyer CrossPromotionHelper and sends
 * tracking parameters with it. The public overload turns an optional Impression into a string map,
 * puts the client id under af_sub1, and passes the result to the private overload, which calls the
 * helper.
 */
package com.obnenor.gandalf.crosspromo

import android.content.Context
import com.appsflyer.share.CrossPromotionHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obnenor.gandalf.model.Impression

internal object CrossPromoHandler{
    fun trackAndOpenStore(context: Context, packageName:String, campaignName:String, clientId:String, impression: Impression? = null){
        // A null impression gives an empty map. The copy is mutable so that af_sub1 can be added.
        val map = impression?.getMapRepresentation()?.toMutableMap()?: mutableMapOf()
        // This replaces any af_sub1 value that came from the impression's fields.
        map["af_sub1"] = clientId
        trackAndOpenStore(context, packageName, campaignName, map)
    }

    private fun trackAndOpenStore(context:Context, packageName:String, campaignId:String, params:Map<String,String>){
        CrossPromotionHelper.trackAndOpenStore(context,packageName,campaignId,params)
    }


}

/**
 * Gson serializes the Impression to JSON and parses it back into an untyped map, then each value
 * becomes a string through toString. Gson parses JSON numbers as Double here, so an Int field of 3
 * becomes "3.0". Null fields are left out of Gson's default output, so they add no entry.
 */
internal fun Impression.getMapRepresentation(): Map<String, String> {
    val gson = Gson()
    val fields =
        gson.fromJson<Map<String, Any>>(gson.toJson(this), object : TypeToken<Map<String, Any>>() {}.type)
    val map = mutableMapOf<String, String>()
    fields.forEach { (key, value) ->
        map[key] = value.toString()
    }
    return map
}
