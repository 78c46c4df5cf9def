/*
 * Names each event category along with the key string that labels its upload payloads and matches
 * its events stored under the older scheme during migration.
 */
package com.talvotix.sdk.analytics

enum class EventType(val key: String) {
    APP_LAUNCH("AppLaunch"),
    SESSION_EVENT("SessionEvent"),
    SESSION_START_END("StartEndSession"),
    TRACK_INSTALL("TrackInstalls"),
    TRANSACTION("Transaction"),
    FIREBASE_MAPPING("FirebaseMapping"),
    MAILING_STATUS_MAPPING("MailingListStatusesMapping"),
    IMPRESSION("Impression"),
    IRON_SOURCE_ADS_IMPRESSION("LevelPlayAdsImpression"),
    APPLOVIN_ADS_IMPRESSION("ApplovinAdsImpression"),
    IMPRESSION_FAIL("ImpressionFail"),
    TRIAL_ACTIVATION("TrialActivation"),
    PAID_SUBSCRIPTION_ACTIVATION("PaidSubscriptionActivation"),
    IN_APP("inApps"),
    CLICK("Click"),
    ADS_CLICK("AdsClick"),
}
