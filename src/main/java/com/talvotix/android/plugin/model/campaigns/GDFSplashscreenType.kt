/*
 * Splash kinds with fixed Int codes; GDFSplashscreen.from picks one per SDK subtype.
 */
package com.talvotix.android.plugin.model.campaigns

enum class GDFSplashscreenType(val value: Int) {
    No(0),
    Popup(1),
    Loader(2)
}
