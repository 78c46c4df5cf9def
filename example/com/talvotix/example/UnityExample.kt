/*
 * Runs a game's use of the plug-ins under Robolectric as a test that prints what it sees and
 * asserts nothing. play drives them in order: the link popup is shown, accepted and hidden; the
 * consent fragment is added and accepted; screenshot detection is started and stopped; then
 * TalvotixManager is initialized, given the consent state and its callbacks, set up, and queried.
 * The main looper is idled after each step that may post UI work. frames lets both the looper
 * clock and real time pass, so work finishing on other threads can report back. presentCampaign
 * uses the SDK client directly and shows one notification campaign dialog.
 */
package com.talvotix.example

import android.app.Activity
import android.os.Looper
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.calvorix.coreplugin.bridge.UnityCallback
import com.calvorix.coreplugin.screencapture.ScreenshotDetectionManager
import com.google.gson.Gson
import com.jalralix.plugin.gdpr.GdprPlugin
import com.obnenor.core.gdpr.GDPR
import com.obnenor.core.gdpr.ui.GDPRFragment
import com.talvotix.android.plugin.OnConfigLoadedCallback
import com.talvotix.android.plugin.OnFeaturesUpdateCallback
import com.talvotix.android.plugin.OnLtoUpdateCallback
import com.talvotix.android.plugin.TalvotixManager
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixConfig
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.NotificationCampaign
import com.talvotix.sdk.presenter.CampaignPresenterCallback
import com.talvotix.sdk.presenter.SimpleCampaignPresenter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Plays Unity's part for the plug-ins, and no more: the game's activity hands the plug-ins what
 * Unity would, and prints what comes back. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {

    private fun say(line: String) = println("[game] $line")

    /** Lets the main thread run for a while, as the game's frames would. */
    private fun frames(seconds: Long = 1) {
        // Each second is ten 100 ms slices: a slice advances the looper clock, then sleeps in real
        // time so background work can post results that the next slice runs.
        repeat(seconds.toInt() * 10) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
    }

    @Test
    fun play() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        // GDPR popup: Unity shows it, the player taps the link and accepts, Unity hides it.
        GdprPlugin.showPopup(activity, "Your privacy", "Read our <a href=\"https://example.com/privacy\">policy</a>.", "Accept",
            object : GdprPlugin.GdprPopupCallback {
                override fun OnLinkClicked(url: String) = say("popup link: $url")
                override fun OnAcceptClicked() = say("popup accepted")
            })
        // Idling runs any posted showing before getLatestDialog looks the popup up.
        shadowOf(Looper.getMainLooper()).idle()
        // Accepting only reports OnAcceptClicked and leaves the dialog open, so hidePopup is still
        // needed to close it.
        ShadowDialog.getLatestDialog().findViewById<Button>(com.jalralix.plugin.R.id.btnAccept).performClick()
        GdprPlugin.hidePopup()
        shadowOf(Looper.getMainLooper()).idle()

        // GDPR screen: the native consent screen, accepted by the player.
        val fragment = GDPRFragment.Builder().setMoreUrl("https://example.com/privacy").build()
        // commitNow attaches the fragment at once, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.requireView().findViewById<Button>(com.obnenor.core.R.id.btnAccept).performClick()
        // The grant is written to shared preferences, so a new GDPR instance reads it.
        say("GDPR screen consent granted: ${GDPR(activity).isGranted}")

        // Screenshot detection with Unity's callback.
        val screenshots = ScreenshotDetectionManager(activity)
        screenshots.setCallback(object : UnityCallback {
            override fun onScreenshotCaptured() = say("screenshot captured")
        })
        // No screenshot is simulated between start and stop, so the callback is not expected to
        // print.
        screenshots.startDetection()
        say("screenshot detection started")
        screenshots.stopDetection()

        // Talvotix: init with the game's default config asset, callbacks, setup, then the game's calls.
        val talvotix = TalvotixManager.getInstance()
        talvotix.init(activity.application, "ExampleGame", "default_config.json")
        // Consent is copied once here; this code passes no later change to the manager.
        talvotix.isGdprGranted = GDPR(activity).isGranted
        talvotix.setConfigLoadedCallback(object : OnConfigLoadedCallback {
            override fun onLoaded() = say("config loaded, synced at ${talvotix.contextSyncTime}")
        })
        talvotix.setOnFeaturesUpdateCallback(object : OnFeaturesUpdateCallback {
            override fun onUpdate() = say("features updated: ${talvotix.getAllFeatures()}")
        })
        talvotix.setLtoUpdateCallback(object : OnLtoUpdateCallback {
            override fun onUpdate(processedActions: String) = say("LTO offers: $processedActions")
        })
        // The callbacks are set before setup, so none of the notifications that loading sends are
        // missed.
        talvotix.setup()
        // Three seconds lets loading finish and its callbacks print before campaigns are asked
        // for.
        frames(3)

        for (event in listOf("game_start", "level_end", "shop_open")) {
            val campaign = talvotix.provideCampaignFor(event)
            // provideCampaignFor can return null, which prints as null; a found campaign is
            // printed as JSON.
            say("campaign for $event: ${campaign?.let { Gson().toJson(it) }}")
        }
        val notificationType = 6
        // The same type is reported first as shown, then as clicked.
        talvotix.trackImpression(notificationType)
        talvotix.trackClick(notificationType)
        say("active LTO offers: ${talvotix.getActiveLtoOffers()}")
        say("features: ${talvotix.getAllFeatures()}")
        say("news: ${talvotix.getContentList("news", "welcome", null)}")
        // A last second lets work posted by tracking run before the test ends.
        frames(1)
    }

    /** A native app's use of the SDK's dialog library: shows the campaign the game got. */
    @Test
    fun presentCampaign() {
        val activity: Activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The SDK client is built directly from a TalvotixConfig, without TalvotixManager.
        val sdk = Talvotix(activity.application, TalvotixConfig("ExampleGame", "default_config.json"))
        // The cast throws if the campaign for game_start is null or is not a NotificationCampaign.
        val campaign = sdk.campaign("game_start") as NotificationCampaign
        SimpleCampaignPresenter().presentNotificationCampaign(activity, campaign, object : CampaignPresenterCallback {
            override fun onCampaignClick(campaign: CampaignType) = say("dialog click: $campaign")
            override fun onCampaignImpression(campaign: CampaignType) = say("dialog shown: $campaign")
            override fun onCampaignImpressionFail(campaign: CampaignType, error: String) = say("dialog failed: $error")
            override fun onCampaignClose(campaign: CampaignType) = say("dialog closed: $campaign")
            override fun onDialogClose() = say("dialog gone")
        })
        // The presenter's dialog is read only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        say("dialog title: ${dialog.findViewById<android.widget.TextView>(com.talvotix.sdk.R.id.title).text}")
        // Clicking the yes button drives the presenter's click and close callbacks.
        dialog.findViewById<Button>(com.talvotix.sdk.R.id.btnYes).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
