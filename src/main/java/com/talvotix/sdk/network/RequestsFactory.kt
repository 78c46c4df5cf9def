/*
 * Builds the JSON-RPC request envelopes for the SDK's backend calls: issuing and reissuing a
 * token, fetching campaign context, storing objects and verifying a purchase. Each function pairs
 * a fixed method name with a params object inside a JSONRPCPayload. Only the getToken builder
 * reads UserConfig, gathering application, device and segmentation data from it. Both token
 * payloads send the same hardcoded sdkVersion literal.
 */
package com.talvotix.sdk.network

import com.talvotix.sdk.core.UserConfig
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.network.model.ApplicationParams
import com.talvotix.sdk.network.model.ContextParams
import com.talvotix.sdk.network.model.DeviceParams
import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.ReissueParams
import com.talvotix.sdk.network.model.SegmentationParams
import com.talvotix.sdk.network.model.StoreParams
import com.talvotix.sdk.network.model.TokenParams
import com.talvotix.sdk.purchases.PurchaseRecord

/**
 * Used as the id for every request whose caller passes no id, so such requests all carry "1".
 */
const val DEFAULT_REQUEST_ID = "1"

/**
 * Builds the getToken payload from the user config; adjustId and advertisingId go through
 * unchanged and may be null.
 */
fun tokenRequestPayload(config: UserConfig, adjustId: String? = null, advertisingId: String? = null, id: String = DEFAULT_REQUEST_ID): JSONRPCPayload {
    val application = ApplicationParams(
        name = config.application.name,
        version = config.application.version
    )
    val device = DeviceParams(
        name = config.device.getName(),
        version = config.device.getVersion()
    )
    // orientation is sent as the enum's value field, not the enum itself.
    val segmentation = SegmentationParams(
        lang = config.getLanguage(),
        country = config.getCountry(),
        launchDate = config.application.getFirstLaunchDate(),
        launchAt = config.application.getFirstLaunchInSeconds(),
        newUser = config.user.isNewUser,
        orientation = config.application.getSupportedOrientation().value
    )
    // Sent only when Geo-IP is turned off; otherwise omitted
    val isGeoIP = if (config.turnOffGeoIP == true) false else null
    val params = TokenParams(
        clientId = config.user.id,
        application = application,
        device = device,
        segmentation = segmentation,
        isGeoIP = isGeoIP,
        sdkVersion = "3.4.9",
        adjustId = adjustId,
        advertisingId = advertisingId
    )
    return JSONRPCPayload(
        id = id,
        method = "getToken",
        params = params
    )
}

/**
 * Carries only the SDK version; in TokenApi the matching reissueToken call sends the credential in
 * the Authorization header.
 */
fun tokenReissueRequestPayload(id: String = DEFAULT_REQUEST_ID): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "reissueToken",
        params = ReissueParams(sdkVersion = "3.4.9")
    )
}

/**
 * id comes first but has a default, so callers that omit it must pass the remaining arguments by
 * name.
 */
fun contextRequestPayload(id: String = DEFAULT_REQUEST_ID, disabledCampaignTypes: Set<String>, source: MediaSource): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "getContext",
        params = ContextParams(
            disabledCampaignTypes = disabledCampaignTypes,
            network = source.network,
            campaign = source.campaign,
            adGroup = source.adGroup
        )
    )
}

/**
 * model and objects go into StoreParams unchanged; the elements of objects are not checked here.
 */
fun storeRequestPayload(model: String, objects: List<Any>, id: String = DEFAULT_REQUEST_ID): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "store",
        params = StoreParams(
            model = model,
            objects = objects
        )
    )
}

/**
 * The PurchaseRecord itself becomes params, so its fields are serialized directly under params.
 */
fun purchaseRequestPayload(purchase: PurchaseRecord, id: String = DEFAULT_REQUEST_ID): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "verify_purchase",
        params = purchase
    )
}
