/*
 * Exposes getSuccess on VerifyPurchaseResponse to Java callers.
 */
@file:JvmName("VerifyPurchaseResponseKt")

package com.talvotix.sdk.network.model

/**
 * Only "OK" gives true; null gives false.
 */
fun VerifyPurchaseResponse.getSuccess(): Boolean{
    return result == "OK"
}
