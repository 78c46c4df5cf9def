/*
 * Lists the product kinds, each tagged with a fixed Int code from 0 to 8.
 */
package com.talvotix.android.plugin.model.campaigns

enum class GDFProductType(val value: Int) {
    Consumable(0),
    NonConsumable(1),
    Subscription(2),
    Rewarded(3),
    Bonus(4),
    Info(5),
    ExternalLink(6),
    DeepLink(7),
    CrossPromo(8),
}
