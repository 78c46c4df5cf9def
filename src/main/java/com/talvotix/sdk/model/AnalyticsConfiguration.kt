package com.talvotix.sdk.model

/**
 * Analytics configuration contains parameters responsible for
 * client event processor.
 *
 */
data class AnalyticsConfiguration(

        /**
         * Maximum number of events in one request
         */
        val groupSize: Int?,

        /**
         * Interval between two queries for synchronization with server in seconds.
         */
        val syncIntervalInSeconds: Int?
)
