package com.talvotix.android.plugin

import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetupJobsTest {

    private val backend = TestBackend()

    @After
    fun tearDown() = backend.close()

    @Test
    fun initSetupLoadsTheRemoteConfig() {
        backend.context = """{"campaigns": [], "context_built_at": 1700000000.0}"""
        val manager = TalvotixManager.getInstance()
        manager.init(RuntimeEnvironment.getApplication(), "TestGame", "default_config.json")
        var loaded = 0
        manager.setConfigLoadedCallback(object : OnConfigLoadedCallback {
            override fun onLoaded() { loaded++ }
        })
        manager.setup()

        assertTrue(waitFor { loaded == 1 })
        val token = backend.calls("getToken").single().params
        assertEquals("TestGame", token.getAsJsonObject("application").get("name").asString)
        assertEquals("JWT token-1", backend.calls("getContext").single().auth)
        assertEquals(1700000000000L, manager.contextSyncTime?.remoteTimeMillis)
        assertNotNull(manager.provideCampaignFor("game_start"))
    }
}
