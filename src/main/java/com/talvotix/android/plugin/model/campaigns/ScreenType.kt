/*
 * Screen kinds, each tagged with an explicit Int code from 0 to 6.
 */
package com.talvotix.android.plugin.model.campaigns

enum class ScreenType(val value: Int) {
    Custom(0),
    Image(1),
    NoUI(2),
    Bundle(3),
    SystemAlert(4),
    Playable(5),
    NotificationAlert(6)
}
