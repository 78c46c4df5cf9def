/*
 * Maps the SDK banner position onto a plugin enum that carries a fixed integer.
 */
package com.talvotix.android.plugin.model.campaigns

import com.talvotix.sdk.model.internal.BannerPosition

enum class GDFBannerPosition(val value: Int) {
    Top(0),
    Bottom(1);

    companion object {
        /**
         * There is no else branch, so TOP and BOTTOM must cover every BannerPosition value; a new
         * SDK position would stop compilation here until it is mapped.
         */
        fun from(position: BannerPosition): GDFBannerPosition = when (position) {
            BannerPosition.TOP -> Top
            BannerPosition.BOTTOM -> Bottom
        }
    }
}
