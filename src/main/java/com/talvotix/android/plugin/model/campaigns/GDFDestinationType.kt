/*
 * Destination kinds, each tied to an explicit integer code: Application is 0 and Link is 1.
 */
package com.talvotix.android.plugin.model.campaigns

public enum class GDFDestinationType(public val value: Int) {
    Application(0),
    Link(1)
}
