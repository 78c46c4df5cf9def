/*
 * Exercises the simple campaign presenter on a Robolectric activity: notification alerts, image
 * popups, fullscreen in-app images, load timeouts and creatives it refuses. Campaigns are parsed
 * from inline JSON and images come from a local web server. Each presenter callback is stored as a
 * string in events, so tests can assert the exact order of impression, click, close and
 * dialog-closed reports. Image creatives appear only after their bitmap arrives, so tests wait for
 * the first event before they inspect the dialog. Timed behaviour is driven with advance() and the
 * main looper.
 */
package com.talvotix.sdk.presenter

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvotix.TestBackend
import com.talvotix.TestBackend.Companion.advance
import com.talvotix.TestBackend.Companion.waitFor
import com.talvotix.sdk.R
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignModel
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.CreativeBackground
import com.talvotix.sdk.model.InAppCampaign
import com.talvotix.sdk.model.NotificationCampaign
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.PromoDestination
import com.talvotix.sdk.model.PromoLink
import com.talvotix.sdk.utils.JsonFacade
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SimpleCampaignPresenterTest {

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    /**
     * Stores each callback as one string, such as "impression NOTIFICATION", so that order and
     * count can be compared as a list.
     */
    private val callback = object : CampaignPresenterCallback {
        override fun onCampaignClick(campaign: CampaignType) { events += "click $campaign" }
        override fun onCampaignImpression(campaign: CampaignType) { events += "impression $campaign" }
        override fun onCampaignImpressionFail(campaign: CampaignType, error: String) { events += "fail $campaign $error" }
        override fun onCampaignClose(campaign: CampaignType) { events += "close $campaign" }
        override fun onDialogClose() { events += "dialog closed" }
    }

    /** Serves a small PNG; "/slow.png" waits for [release]. */
    private val release = CountDownLatch(1)
    private val png = Buffer().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream())
    }
    private val images = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The dispatcher thread blocks here until the latch opens, for at most 20 seconds,
                // which keeps the slow image pending during a test.
                if (request.path == "/slow.png") release.await(20, TimeUnit.SECONDS)
                return MockResponse().setBody(png.clone()).setHeader("Content-Type", "image/png")
            }
        }
        start()
    }

    @After
    fun tearDown() {
        // The latch is opened first so a blocked dispatcher thread is freed before the server
        // shuts down.
        release.countDown()
        Glide.tearDown()
        images.shutdown()
    }

    /**
     * Parses the JSON into a CampaignModel and builds the campaign for user-1; the !! stops the
     * test at once if the JSON gives null.
     */
    private fun campaign(json: String): Campaign =
        Campaign.createFrom(JsonFacade.fromJson(json, CampaignModel::class.java)!!, "user-1")

    /**
     * Builds a popup image promo whose close button has a timeout of 2 and whose background colour
     * has opacity 50. The image path chooses how the server behaves.
     */
    private fun imagePromo(image: String) = campaign(
        """{"name": "sale", "campaign_type": "external", "info": {"promoted_link": "https://example.com/sale",
           "creative": {"type": "image", "info": {"portrait": "${images.url(image)}", "close_button_show_timeout": 2},
           "background": {"color": "#336699", "opacity": 50}}}}"""
    ) as PromoCampaign

    /**
     * Builds a fullscreen in-app image with one consumable product by default; passing "[]" gives
     * a campaign with no products.
     */
    private fun imageInApp(nested: String = """[{"name": "coins", "product_id": "coins_100", "type": "consumable_product_id", "product_context": {}}]""") = campaign(
        """{"name": "shop", "campaign_type": "inapp", "nested_campaigns": $nested,
           "info": {"creative": {"type": "image", "info": {"portrait": "${images.url("/shop.png")}"}}}}"""
    ) as InAppCampaign

    private fun Dialog.text(id: Int) = findViewById<TextView>(id)

    private fun Dialog.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * xhdpi means 2 px per dp, so the 360dp-wide screen is 720 px, the figure the width check
     * below uses.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun defaultNotificationShowsASystemAlertAndReportsImpressionAndClick() {
        // The backend stays open only while the client is built and game_start is read; the
        // campaign used comes from the bundled config.
        val campaign = TestBackend().use {
            Talvotix(RuntimeEnvironment.getApplication(), TalvotixConfig("TestGame", "default_config.json"))
                .campaign("game_start") as NotificationCampaign
        }
        SimpleCampaignPresenter().presentNotificationCampaign(activity, campaign, callback)

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The impression is reported as soon as the alert shows, before any button is pressed.
        assertEquals(listOf("impression NOTIFICATION"), events)
        assertEquals("Welcome back!", dialog.text(R.id.title).text.toString())
        assertEquals("A daily reward is waiting in the shop.", dialog.text(R.id.message).text.toString())
        assertEquals("Open shop", dialog.text(R.id.btnYes).text.toString())
        assertEquals("Later", dialog.text(R.id.btnNo).text.toString())
        assertTrue(dialog.visible(R.id.title) && dialog.visible(R.id.btnYes))
        assertFalse(shadowOf(dialog).isCancelable)
        // 400dp at most, else the screen less 24dp each side: min(800, 720 - 96) px.
        assertEquals(624, dialog.window!!.attributes.width)

        dialog.findViewById<View>(R.id.btnYes).performClick()
        assertFalse(dialog.isShowing)
        // The dialog-closed report comes before the click report.
        assertEquals(listOf("impression NOTIFICATION", "dialog closed", "click NOTIFICATION"), events)
    }

    @Test
    fun notificationAlertHidesTheMissingTitleAndActionAndClosesByButtonOrByTheHost() {
        val campaign = campaign(
            """{"name": "news", "campaign_type": "notification",
               "info": {"creative": {"type": "notification_alert", "info": {"body": "Patch notes", "close_btn": "OK", "action_btn": "Go"}}}}"""
        ) as NotificationCampaign
        val presenter = SimpleCampaignPresenter()
        presenter.presentNotificationCampaign(activity, campaign, callback)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Patch notes", dialog.text(R.id.message).text.toString())
        // For this creative the title and btnYes stay hidden, and btnNo is the way to close it.
        assertFalse(dialog.visible(R.id.title) || dialog.visible(R.id.btnYes))

        dialog.findViewById<View>(R.id.btnNo).performClick()
        assertFalse(dialog.isShowing)
        // btnNo reports close after dialog closed, where btnYes reports click.
        assertEquals(listOf("impression NOTIFICATION", "dialog closed", "close NOTIFICATION"), events)

        events.clear()
        presenter.presentNotificationCampaign(activity, campaign, callback)
        val second = ShadowDialog.getLatestDialog()
        // Closing from the host dismisses the dialog and reports dialog closed but not close. The
        // second call finds nothing to close and reports nothing.
        presenter.closePresentedDialog()
        assertFalse(second.isShowing)
        assertFalse(presenter.isCampaignPresented())
        presenter.closePresentedDialog()
        assertEquals(listOf("impression NOTIFICATION", "dialog closed"), events)
    }

    @Test
    fun popupImageDimsWithItsColourShowsCloseAfterTheTimeoutAndRedirectsOnClick() {
        val destinations = mutableListOf<PromoDestination>()
        SimpleCampaignPresenter().presentPromoCampaign(activity, imagePromo("/sale.png"), null, callback) { destinations += it }
        // The impression comes only after the image has loaded, so the test waits for it before
        // reading the dialog.
        assertTrue(waitFor { events.isNotEmpty() })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("impression EXTERNAL"), events)
        // The popup layout has cardView; the fullscreen in-app layout below has none.
        assertTrue(dialog.findViewById<View>(R.id.cardView) != null)
        assertTrue(dialog.findViewById<android.widget.ImageView>(R.id.imageView).drawable is BitmapDrawable)
        // Opacity 50 gives alpha 255 * 50 / 100 = 127.
        assertEquals(Color.argb(127, 0x33, 0x66, 0x99), (dialog.findViewById<View>(R.id.dimView).background as ColorDrawable).color)
        // A colour string that can't be parsed makes getColorWithAlpha throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { CreativeBackground().apply { color = "blue-ish" }.getColorWithAlpha() }

        assertFalse(dialog.visible(R.id.btnClose) || shadowOf(dialog).isCancelable)
        // With a timeout of 2, the close button and cancelling both stay off after 1000 ms and
        // turn on together at 2000 ms.
        advance(1000)
        assertFalse(dialog.visible(R.id.btnClose) || shadowOf(dialog).isCancelable)
        advance(1000)
        assertTrue(dialog.visible(R.id.btnClose) && shadowOf(dialog).isCancelable)

        // A click on the image closes the popup and hands its promoted link to the destination
        // callback.
        dialog.findViewById<View>(R.id.imageView).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("impression EXTERNAL", "dialog closed", "click EXTERNAL"), events)
        assertEquals(listOf(PromoLink("https://example.com/sale")), destinations)
    }

    @Test
    fun fullscreenInAppImageStaysOnClickAndClosesByItsButtonOrByBackWhenCancelable() {
        val products = mutableListOf<String>()
        val presenter = SimpleCampaignPresenter()
        presenter.presentInAppCampaign(activity, imageInApp(), null, callback) { products += it.productId }
        assertTrue(waitFor { events.isNotEmpty() })
        val dialog = ShadowDialog.getLatestDialog()
        assertNull(dialog.findViewById<View>(R.id.cardView))
        // No close_button_show_timeout: the close button shows at once; an in-app creative stays uncancelable.
        assertTrue(dialog.visible(R.id.btnClose))
        assertFalse(shadowOf(dialog).isCancelable)

        // Unlike the promo, a click on an in-app image keeps the dialog open and passes the
        // product id to the purchase callback.
        dialog.findViewById<View>(R.id.imageView).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(listOf("coins_100"), products)
        dialog.findViewById<View>(R.id.btnClose).performClick()
        assertFalse(dialog.isShowing || presenter.isCampaignPresented())
        // The close button reports dialog closed before close.
        assertEquals(listOf("impression INAPP", "click INAPP", "dialog closed", "close INAPP"), events)

        // Cancelable creatives and the default animator: back closes without onCampaignClose,
        // the close button only after the 300 ms exit animation.
        events.clear()
        val cancelable = SimpleCampaignPresenter(isCreativesCancelable = true, animator = DefaultCreativeAnimator())
        cancelable.presentInAppCampaign(activity, imageInApp(), null, callback) { }
        assertTrue(waitFor { events.isNotEmpty() })
        val second = ShadowDialog.getLatestDialog()
        assertTrue(shadowOf(second).isCancelable)
        // idleMainLooper runs the work queued by the back press before the dialog is checked.
        second.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertFalse(second.isShowing)
        assertEquals(listOf("impression INAPP", "dialog closed"), events)

        events.clear()
        cancelable.presentInAppCampaign(activity, imageInApp(), null, callback) { }
        assertTrue(waitFor { events.isNotEmpty() })
        val third = ShadowDialog.getLatestDialog()
        third.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(third.isShowing)
        // The dialog goes away only once the clock has passed the exit animation.
        advance(300)
        assertFalse(third.isShowing)
        assertEquals(listOf("impression INAPP", "dialog closed", "close INAPP"), events)
    }

    @Test
    fun imageNotLoadedWithinTheTimeoutReportsImpressionFailAndIsNeverShown() {
        val presenter = SimpleCampaignPresenter()
        // The 1 is the load timeout. Advancing the clock 1000 ms runs it out while the latch still
        // holds /slow.png.
        presenter.presentPromoCampaign(activity, imagePromo("/slow.png"), 1, callback) { }
        advance(1000)
        // The fail report carries the error text Timeout, and no impression comes before it.
        assertEquals(listOf("fail EXTERNAL Timeout"), events)

        // A second load of the same image joins the first one, so once it is done the late
        // bitmap has reached the presenter too.
        release.countDown()
        var loaded = false
        // Loads the same URL through the activity extension; once its callback fires, the shared
        // load has ended.
        activity.loadImageResource(images.url("/slow.png").toString()) { loaded = true }
        assertTrue(waitFor { loaded })
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("fail EXTERNAL Timeout"), events)
        assertFalse(presenter.isCampaignPresented())
        // The late bitmap is dropped: there is no impression, no presented campaign and no dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun nothingIsShownWithoutProductsForAnUnsupportedCreativeOrWithoutAPortraitImage() {
        ShadowLog.clear()
        val presenter = SimpleCampaignPresenter()
        presenter.presentInAppCampaign(activity, imageInApp(nested = "[]"), null, callback) { }
        // With an empty product list the in-app campaign is only logged, and no callback runs.
        assertTrue(ShadowLog.getLogsForTag("[Talvotix]").any { it.msg == "Can't present inApp campaign (shop). Product info is missed." })

        val noPortrait = campaign(
            """{"name": "wide", "campaign_type": "external", "info": {"promoted_link": "https://example.com",
               "creative": {"type": "image", "info": {"landscape": "${images.url("/wide.png")}"}}}}"""
        ) as PromoCampaign
        presenter.presentPromoCampaign(activity, noPortrait, 1, callback) { }
        advance(1000)
        // A creative with only a landscape image makes no image request, and even after the
        // timeout it reports neither impression nor failure.
        assertEquals(0, images.requestCount)

        // A shown alert is closed first, then the unsupported creative is only logged.
        val alert = campaign(
            """{"name": "news", "campaign_type": "notification", "info": {"creative": {"type": "system_alert", "info": {"body": "Hi"}}}}"""
        ) as NotificationCampaign
        // This alert is shown and reports its impression, so the next call has something to close.
        presenter.presentNotificationCampaign(activity, alert, callback)
        val custom = campaign(
            """{"name": "custom", "campaign_type": "external", "info": {"promoted_link": "https://example.com",
               "creative": {"type": "screen", "info": {"key": "native_screen"}}}}"""
        ) as PromoCampaign
        presenter.presentPromoCampaign(activity, custom, null, callback) { }
        // The unsupported screen creative closes the shown alert first and is then only logged. No
        // dialog stays open and nothing counts as presented.
        assertFalse(ShadowDialog.getLatestDialog().isShowing || presenter.isCampaignPresented())
        assertTrue(ShadowLog.getLogsForTag("[Talvotix]").any { it.msg.startsWith("Can't present campaign (custom). Unsupported creative type") })
        // The closed alert reports dialog closed but not close, and the refused creatives report
        // nothing.
        assertEquals(listOf("impression NOTIFICATION", "dialog closed"), events)
    }
}
