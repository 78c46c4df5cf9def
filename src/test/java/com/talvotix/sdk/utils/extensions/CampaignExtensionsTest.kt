/*
 * Parses one campaigns JSON into CampaignsContext and checks what parsedCampaigns("user-1") builds
 * from it. Entries with an unknown, missing or unusable type or info become UNSUPPORTED.
 * Cross-promo links get the user id as a label parameter. A limited-time offer's fields are
 * converted into its context and limits. The result keeps the input order, which the indexes below
 * rely on.
 */
package com.talvotix.sdk.utils.extensions

import com.talvotix.sdk.model.CampaignSubscriptionStatus
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.GrantLimits
import com.talvotix.sdk.model.LtoInAppCampaign
import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.PromoLink
import com.talvotix.sdk.model.config.MediationModel
import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits
import com.talvotix.sdk.utils.JsonFacade
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CampaignExtensionsTest {

    @Test
    fun campaignsAreBuiltFromTheirModels() {
        val campaigns = JsonFacade.fromJson("""{"campaigns": [
            {"name": "banner", "campaign_type": "banner"},
            {"name": "note", "campaign_type": "notification"},
            {"name": "rate", "campaign_type": "rate_and_review_custom", "info": {"creative": {"type": "unknown"}}},
            {"name": "inter", "campaign_type": "interstitial", "info": {"splashscreen": {"type": "fullscreen"}}},
            {"name": "bad_mediation", "campaign_type": "cross_promo", "info": {"promoted_application":
                {"bundle_id": "com.x", "mediation_model": "Adjust", "raw_promo_link": "https://app.adjust.com/a?x=1"}}},
            {"name": "no_link", "campaign_type": "external_limited_time_offer", "tag": {"name": "t"}},
            {"name": "no_type"},
            {"name": "promo", "campaign_type": "cross_promo", "info": {"promoted_application":
                {"bundle_id": "com.x", "mediation_model": "adjust", "raw_promo_link": "https://app.adjust.com/a?x=1"}}},
            {"name": "ext", "campaign_type": "external", "info": {"promoted_link": "https://example.com/a"}},
            {"name": "mixed", "campaign_type": "mixed", "nested_campaigns": [
                {"name": "n", "product_id": "n", "type": "cross_promo_product_id", "product_context": {},
                 "promoted_application": {"bundle_id": "com.y", "mediation_model": "adjust", "raw_promo_link": "https://app.adjust.com/b?y=2"}}]},
            {"name": "sale", "campaign_type": "limited_time_offer", "tag": {"name": "t"}, "duration": 5, "delay": 2,
             "is_over_after_watching": true, "subscription_status": "paid", "include_referrer_ids": [{"key": "r"}],
             "exclude_if_any_purchased": [{"key": "p"}], "daily_rv_limit": 3, "session_bonus_limit": 4}
        ]}""", CampaignsContext::class.java)!!.parsedCampaigns("user-1")!!

        // The first seven inputs all map to UNSUPPORTED. Among them are a rate campaign with
        // creative type "unknown", a cross promo whose mediation model is written "Adjust" where
        // index 7 uses "adjust", and an entry with no campaign_type.
        assertEquals(List(7) { CampaignType.UNSUPPORTED }, campaigns.take(7).map { it.type })
        // The user id is appended as label=user-1 after the link's existing query "x=1".
        assertEquals(
            PromoApp("com.x", MediationModel.ADJUST, "https://app.adjust.com/a?x=1&label=user-1"),
            (campaigns[7] as PromoCampaign).destination
        )
        assertEquals(PromoLink("https://example.com/a"), (campaigns[8] as PromoCampaign).destination)
        // The mixed entry's nested campaign gets the same label on its own link.
        assertEquals("https://app.adjust.com/b?y=2&label=user-1", campaigns[9].nestedCampaigns!![0].application?.rawPromoLink)

        val sale = campaigns[10] as LtoInAppCampaign
        // duration 5 and delay 2 come out as 300 000 and 120 000, that is, multiplied by 60 000.
        // is_over_after_watching true becomes a count of 1.
        assertEquals(listOf(300_000L, 120_000L, 1L), sale.ltoContext.run {
            listOf(duration, activationDelay, stopRewardAfterWatchingCount?.toLong())
        })
        assertEquals(CampaignSubscriptionStatus.PAID, sale.info.subscriptionStatus)
        assertEquals(ReferrerLimits(setOf("r"), emptySet()), sale.info.referrerLimits)
        // exclude_if_any_purchased fills the second of the four sets, and the other three stay
        // empty.
        assertEquals(PurchaseLimits(emptySet(), setOf("p"), emptySet(), emptySet()), sale.info.purchaseLimits)
        // daily_rv_limit 3 lands in the third slot of the reward limits, and session_bonus_limit 4
        // lands in the second slot of the bonus limits.
        assertEquals(GrantLimits(null, null, 3) to GrantLimits(null, 4, null), sale.info.rewardGrantLimits to sale.info.bonusGrantLimits)
    }
}
