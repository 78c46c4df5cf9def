/*
 * Pairs a name with one of three source kinds, each carrying a raw string.
 */
package com.talvotix.sdk.model

data class ImpressionSource(
    val name: String,
    val type: SourceType
) {
    enum class SourceType(val rawValue: String) {
        EVENT("event"),
        TRIGGER("trigger"),
        PLACEMENT("placement")
    }
}
