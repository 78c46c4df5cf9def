package com.talvotix.sdk

/**
 * Settings the SDK client is created with.
 *
 * @property applicationName The application name sent with the token request.
 * @property defaultConfig The asset file name of the bundled default context.
 * @property defaultCurrencyFile The asset file name of the bundled currency rates, if any.
 * @property userId The user id to use instead of the stored or generated client id.
 * @property enableCurrencyExchange Flag indicating whether currency exchange is available.
 */
data class TalvotixConfig(
    val applicationName: String,
    val defaultConfig: String,
    val defaultCurrencyFile: String? = null,
    val userId: String? = null,
    val enableCurrencyExchange: Boolean = true
)
