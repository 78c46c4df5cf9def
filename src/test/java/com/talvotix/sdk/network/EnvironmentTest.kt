/*
 * Checks how the client's environment property reads and writes the value kept in the general
 * preferences file, including a stored value it doesn't know.
 */
package com.talvotix.sdk.network

import android.content.Context
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EnvironmentTest {

    @Test
    fun anUnknownStoredEnvironmentIsReadAsProd() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("sdk.general.prefs", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the client built next reads the unknown value.
        prefs.edit().putString("environment", "staging").commit()
        val client = Talvotix(app, TalvotixConfig("TestGame", "default_config.json"))

        assertEquals(Environment.PROD, client.environment)
        assertTrue(ShadowLog.getLogsForTag("[Talvotix]").any { it.msg == "Unknown environment value: staging" })

        client.environment = Environment.STAGE
        // The setter stores the enum name, which reads back as STAGE.
        assertEquals("STAGE", prefs.getString("environment", null))
        assertEquals(Environment.STAGE, client.environment)
        // Not set up yet: nothing is reloaded.
        assertTrue(ShadowLog.getLogsForTag("[Talvotix]").none { it.msg == "Start context loading." })
    }
}
