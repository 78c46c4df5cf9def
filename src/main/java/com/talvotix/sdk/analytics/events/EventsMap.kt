/*
 * Groups analytics events by kind, with one concurrent map per event class. Each map is keyed by a
 * string and holds a copy-on-write list of events. eventsByModel looks a key up across all eleven
 * maps and returns a copy typed as the shared EventModel interface, so callers can read it while
 * other threads append to the live lists.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Two JSON keys differ from their property names: purchaseEvents is written as "inAppEvents" and
 * firebaseMappingEvents as "firebaseEvents". Renaming a property does not change the JSON, but
 * editing an annotation does.
 */
@Keep
internal class EventsMap(
    @SerializedName("simpleEvents") val simpleEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<SimpleAnalyticsEvent>> = ConcurrentHashMap(),
    @SerializedName("campaignImpressions") val campaignImpressions: ConcurrentHashMap<String, CopyOnWriteArrayList<CampaignImpressionEvent>> = ConcurrentHashMap(),
    @SerializedName("adsImpressions") val adsImpressions: ConcurrentHashMap<String, CopyOnWriteArrayList<AdsImpressionEvent>> = ConcurrentHashMap(),
    @SerializedName("failImpressions") val failImpressions: ConcurrentHashMap<String, CopyOnWriteArrayList<ImpressionFailEvent>> = ConcurrentHashMap(),
    @SerializedName("inAppEvents") val purchaseEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<ProductPurchaseEvent>> = ConcurrentHashMap(),
    @SerializedName("sessionEvents") val sessionEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<CustomSessionEvent>> = ConcurrentHashMap(),
    @SerializedName("startEndSessionEvents") val startEndSessionEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<StartEndSessionEvent>> = ConcurrentHashMap(),
    @SerializedName("trackInstallEvents") val trackInstallEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<TrackInstallEvent>> = ConcurrentHashMap(),
    @SerializedName("transactionEvents") val transactionEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<TransactionEvent>> = ConcurrentHashMap(),
    @SerializedName("firebaseEvents") val firebaseMappingEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<FirebaseMappingEvent>> = ConcurrentHashMap(),
    @SerializedName("mailingStatusEvents") val mailingStatusEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<MailingStatusMappingEvent>> = ConcurrentHashMap(),
) {
    // Checks the maps in the order shown and returns from the first one that contains the key. If
    // the same key sits in two maps, only the earlier map is read. The result is a new ArrayList
    // copied from the stored list, so later additions do not appear in it. An unknown key gives
    // null, while a known key whose list is empty gives an empty list.
    fun eventsByModel(model: String): List<EventModel>? {
        return when {
            simpleEvents.containsKey(model) -> simpleEvents[model]?.let { ArrayList<EventModel>(it) }
            campaignImpressions.containsKey(model) -> campaignImpressions[model]?.let { ArrayList<EventModel>(it) }
            adsImpressions.containsKey(model) -> adsImpressions[model]?.let { ArrayList<EventModel>(it) }
            failImpressions.containsKey(model) -> failImpressions[model]?.let { ArrayList<EventModel>(it) }
            purchaseEvents.containsKey(model) -> purchaseEvents[model]?.let { ArrayList<EventModel>(it) }
            sessionEvents.containsKey(model) -> sessionEvents[model]?.let { ArrayList<EventModel>(it) }
            startEndSessionEvents.containsKey(model) -> startEndSessionEvents[model]?.let { ArrayList<EventModel>(it) }
            trackInstallEvents.containsKey(model) -> trackInstallEvents[model]?.let { ArrayList<EventModel>(it) }
            transactionEvents.containsKey(model) -> transactionEvents[model]?.let { ArrayList<EventModel>(it) }
            firebaseMappingEvents.containsKey(model) -> firebaseMappingEvents[model]?.let { ArrayList<EventModel>(it) }
            mailingStatusEvents.containsKey(model) -> mailingStatusEvents[model]?.let { ArrayList<EventModel>(it) }
            else -> null
        }
    }
}
