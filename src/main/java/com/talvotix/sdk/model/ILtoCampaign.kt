package com.talvotix.sdk.model

/**
 * A limited time offer campaign; offerName identifies the offer.
 */
interface ILtoCampaign : ICampaign {
    val ltoContext: LtoContext
    val offerName: String
}
