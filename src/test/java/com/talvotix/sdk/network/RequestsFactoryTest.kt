/*
 * Inspects the parameters sent in getToken and getContext, as recorded by the test backend.
 * started() builds a client, calls update() and waits for the first config load. Later loads add
 * to the same counter, so waiting for loaded == 2 marks one more full reload.
 */
package com.talvotix.sdk.network

import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig
import com.talvotix.sdk.core.GeneralStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RequestsFactoryTest {

    private val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * JUnit makes a new instance per test, so this count starts at 0 in each test.
     */
    private var loaded = 0

    @After
    fun tearDown() = backend.close()

    private fun started(config: TalvotixConfig) = Talvotix(app, config).apply {
        observeConfigLoaded().subscribe { loaded++ }
        update()
        assertTrue(waitFor { loaded == 1 })
    }

    @Test
    fun getTokenCarriesUserDeviceSegmentationAndIds() {
        // Stored before the client is built, so the first getToken already carries both ids.
        GeneralStorage(app).apply {
            adjustId = "adjust-1"
            advertisingId = "gaid-1"
        }
        val client = started(TalvotixConfig("TestGame", "default_config.json", userId = "user-7"))

        val token = backend.calls("getToken").single()
        // getToken goes out without an authorization header.
        assertEquals(null, token.auth)
        val params = token.params
        assertEquals("user-7", params.get("clientId").asString)
        assertEquals("TestGame", params.getAsJsonObject("application").get("name").asString)
        assertEquals("${android.os.Build.VERSION.SDK_INT}", params.getAsJsonObject("device").get("version").asString)
        // The device name joins a screen class and a density bucket, such as phone-xhdpi.
        assertTrue(params.getAsJsonObject("device").get("name").asString.matches(Regex("(phone|tablet)-\\w+dpi")))
        val segmentation = params.getAsJsonObject("segmentation")
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), segmentation.get("launchDate").asString)
        assertTrue(segmentation.get("newUser").asBoolean)
        assertNotNull(segmentation.get("lang"))
        assertEquals("3.4.9", params.get("sdkVersion").asString)
        assertEquals("adjust-1", params.get("adId").asString)
        assertEquals("gaid-1", params.get("gps_adid").asString)
        // isGeoIP is left out until turnOffGeoIP is set.
        assertFalse(params.has("isGeoIP"))

        client.turnOffGeoIP = true
        // Setting turnOffGeoIP starts a reload by itself, and the new getToken sends isGeoIP as
        // false.
        assertTrue(waitFor { loaded == 2 })
        assertEquals(false, backend.calls("getToken").last().params.get("isGeoIP").asBoolean)
    }

    @Test
    fun getContextDeniesTheDefaultCampaignTypesAlreadyServed() {
        val client = started(TalvotixConfig("TestGame", "default_config.json"))
        val first = backend.calls("getContext").single().params
        assertEquals(0, first.getAsJsonArray("denied_testing_campaign_types").size())
        assertFalse(first.has("media_source"))

        // Reading the default game_start campaign marks its type as served, so the next getContext
        // denies notification.
        assertEquals("welcome_notification", client.campaign("game_start")?.name)
        client.update()
        assertTrue(waitFor { loaded == 2 })
        val denied = backend.calls("getContext").last().params.getAsJsonArray("denied_testing_campaign_types")
        assertEquals(listOf("notification"), denied.map { it.asString })
    }
}
