package com.talvotix.sdk.analytics.events

/**
 * Marker for every analytics event an EventHandler queues, stores and uploads.
 */
interface EventModel
