/*
 * Maps mediation numbers 0 and 1 to entries; other numbers give null.
 */
package com.talvotix.android.plugin.model

enum class GDFAdMediation(val value: Int) {
    Applovin(0),
    IronSource(1);

    companion object {

        fun from(value: Int): GDFAdMediation? {
            return GDFAdMediation.values().firstOrNull { it.value == value }
        }
    }
}
