package com.obnenor.gandalf.crosspromo

import android.content.Context
import com.obnenor.gandalf.model.Impression
import com.appsflyer.share.CrossPromotionHelper

internal object CrossPromoHandler{
    fun trackAndOpenStore(context: Context, packageName:String, campaignName:String, clientId:String, impression: Impression? = null){
        // A null impression gives an empty map, so af_sub1 is always sent.
        val map = impression?.getMapRepresentation()?.toMutableMap()?: mutableMapOf()
        // This is set after the impression fields are copied, so it overrides any impression field
        // named af_sub1.
        map["af_sub1"] = clientId
        trackAndOpenStore(context, packageName, campaignName, map)
    }

    private fun trackAndOpenStore(context:Context, packageName:String, campaignId:String, params:Map<String,String>){
        CrossPromotionHelper.trackAndOpenStore(context,packageName,campaignId,params)
    }


}
