/*
 * Holds one impression record whose fields Gson maps under capitalized JSON names, and converts it
 * into the SDK's impression type.
 */
package com.talvotix.android.plugin.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.IronSourceImpressionData

internal data class GDFIronSourceImpression(
	@SerializedName("UnitId")
	val id:String,
	@SerializedName("Network")
	val network:String,
	@SerializedName("ImpressionId")
	val impressionId:String?,
	@SerializedName("Revenue")
	val revenue:Double?,
	@SerializedName("Precision")
	val precision:String?,
	@SerializedName("AdUnit")
	val adUnit:String?,
	@SerializedName("InstanceName")
	val instanceName:String?,
	@SerializedName("Ab")
	val ab:String?,
	@SerializedName("AuctionId")
	val auctionId:String?,
	@SerializedName("SegmentName")
	val segmentName:String?,
	@SerializedName("LifetimeRevenue")
	val lifetimeRevenue:Double?,
	@SerializedName("EncryptedCPM")
	val encryptedCPM:String?
) {
	/**
	 * Arguments follow the SDK constructor's order, not this class's, so adUnit and instanceName
	 * come before revenue and precision; several are same-typed strings, so their positions must
	 * be kept matched.
	 */
	fun mapData() : IronSourceImpressionData  = IronSourceImpressionData(id, network, impressionId, adUnit, instanceName, revenue, precision, ab, auctionId, segmentName, lifetimeRevenue, encryptedCPM)
}
