package com.talvotix.android.plugin.utils

import android.app.Application
import android.content.res.Configuration
import java.util.Locale

/**
 * Makes the BCP-47 language tag the default locale and applies it to the app's resources.
 */
internal fun Application.updateCurrentLocale(languageTag: String) {
    val locale = Locale.forLanguageTag(languageTag)
    Locale.setDefault(locale)
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(locale)
    @Suppress("DEPRECATION")
    resources.updateConfiguration(configuration, resources.displayMetrics)
}
