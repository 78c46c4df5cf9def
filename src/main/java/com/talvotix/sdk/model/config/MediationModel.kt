/*
 * Names the two providers this model can take: APPSFLYER and ADJUST.
 */
package com.talvotix.sdk.model.config

enum class MediationModel {
    APPSFLYER,
    ADJUST,
}
