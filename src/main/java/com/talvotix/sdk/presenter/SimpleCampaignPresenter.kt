/*
 * Shows campaigns as dialogs over an Activity. Each public present method chooses the click
 * action, usually the campaign's first product. It then calls presentCampaign, which closes any
 * dialog already shown and sends the creative to an alert dialog or an image dialog according to
 * its type. presentedCampaign, presentedCampaignCallback and presentedDialog describe the single
 * dialog on screen; they are set when a dialog is presented and all cleared by closeDialog, which
 * also reports onDialogClose. An image creative is loaded asynchronously and shown only if it
 * arrives before the optional timeout, and its close button and back-press cancel can be held back
 * by the creative's showButtonTimeout.
 */
package com.talvotix.sdk.presenter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.annotation.StyleRes
import androidx.core.graphics.ColorUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.jalralix.plugin.utils.ensureFullscreen
import com.jalralix.plugin.utils.showFullScreen
import com.talvotix.sdk.R
import com.talvotix.sdk.model.BonusCampaign
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignInAppProduct
import com.talvotix.sdk.model.CampaignProduct
import com.talvotix.sdk.model.CampaignRewardedProduct
import com.talvotix.sdk.model.CampaignSubscriptionProduct
import com.talvotix.sdk.model.CreativeBackground
import com.talvotix.sdk.model.InAppCampaign
import com.talvotix.sdk.model.MixedCampaign
import com.talvotix.sdk.model.NotificationCampaign
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.PromoDestination
import com.talvotix.sdk.model.RateReviewCampaign
import com.talvotix.sdk.model.RewardedVideoCampaign
import com.talvotix.sdk.model.SubscriptionCampaign
import com.talvotix.sdk.model.internal.Creative
import com.talvotix.sdk.model.internal.ImageCreative
import com.talvotix.sdk.model.internal.NotificationAlertCreative
import com.talvotix.sdk.model.internal.SystemAlertCreative
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.getScreenWidth
import com.talvotix.sdk.utils.extensions.setupInsets

/**
 * Copies all four alert texts, including the optional action button label.
 */
internal fun SystemAlertCreative.getAlertInfo(): AlertInfo {
    return AlertInfo(
        this.title,
        this.message,
        this.closeBtn,
        this.actionBtn
    )
}

/**
 * No action label is passed, so actionBtn is null and the action button keeps the visibility the
 * layout gives it; presentCampaign also passes no click action for this creative.
 */
internal fun NotificationAlertCreative.getAlertInfo(): AlertInfo {
    return AlertInfo(
        this.title,
        this.message,
        this.closeBtn,
    )
}

/**
 * This lists the same campaign types as shouldCloseOnCampaignClick. The two are kept separate,
 * so check both when changing either.
 */
internal fun isCancelable(campaign: Campaign) =
    campaign is PromoCampaign || campaign is NotificationCampaign || campaign is RateReviewCampaign

/**
 * For these types, a click dismisses the dialog before the click is reported; for every other type
 * the dialog stays open after a click.
 */
internal fun shouldCloseOnCampaignClick(campaign: Campaign) =
    campaign is PromoCampaign || campaign is NotificationCampaign || campaign is RateReviewCampaign

/**
 * Glide loads the bitmap into a CustomTarget, and result runs only when the bitmap is ready. A
 * failed load never calls result, so presentImageCreative learns of a failure only through its
 * timeout.
 */
internal fun Context.loadImageResource(imageUrl: String, result: (Bitmap) -> Unit) {
    val req: RequestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
    Glide.with(this).asBitmap().load(imageUrl).apply(req).into(object : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            result(resource)
        }

        // The target keeps no reference to the bitmap, so there is nothing to release here.
        override fun onLoadCleared(placeholder: Drawable?) {

        }
    })
}

/**
 * Background opacity is a percent from 0 to 100, and a colour's alpha channel runs from 0 to 255.
 */
private const val MAX_PERCENT = 100
private const val MAX_OPACITY = 255

/**
 * A creative counts as fullscreen when it has no background, or when the background opacity is
 * exactly 100 percent.
 */
internal fun ImageCreative.isFullscreen(): Boolean {
    return this.background == null || this.background.opacity == MAX_PERCENT
}

internal fun CreativeBackground.getAlpha(): Int {
    // Multiplying before dividing keeps integer precision; for example, opacity 50 gives 255 × 50
    // / 100 = 127, and opacity 1 gives 2.
    return MAX_OPACITY * this.opacity / MAX_PERCENT
}

internal fun CreativeBackground.getColorWithAlpha(): Int {
    // A null colour falls back to black, and Color.parseColor throws on a string it can't parse.
    // For example, "#FF0000" at opacity 50 becomes 0x7FFF0000.
    return ColorUtils.setAlphaComponent(this.color?.let { Color.parseColor(it) } ?: Color.BLACK, this.getAlpha())
}

/**
 * Campaign presenter.
 * @property popupCreativeStyle Apply PopupCreative style to custom popup.
 * @property isCreativesCancelable If it is true then any image campaign can be dismissed by back press once its close button is shown.
 * Otherwise campaign configuration will be used.
 * @property animator Apply default animation to show and hide image campaign. The param should be null if custom animation is required.
 */
class SimpleCampaignPresenter(
    @StyleRes private val popupCreativeStyle: Int? = null,
    private val isCreativesCancelable: Boolean = false,
    private val animator: DefaultCreativeAnimator? = null
) {

    /**
     * Non-null exactly while a dialog presented here is tracked; isCampaignPresented reads it.
     */
    internal var presentedCampaign: Campaign? = null

    /**
     * closeDialog uses this field to report onDialogClose, then clears it.
     */
    internal var presentedCampaignCallback: CampaignPresenterCallback? = null

    /**
     * The dialog that closePresentedDialog dismisses.
     */
    private var presentedDialog: Dialog? = null

    internal fun isCampaignPresented() = presentedCampaign != null

    /**
     * Present [PromoCampaign].
     * @param redirection Callback on campaign click.
     * Provides [PromoDestination].
     * @param timeout Image campaign creative will be presented only if it is loaded within the given [timeout] in seconds.
     * Otherwise [CampaignPresenterCallback.onCampaignImpressionFail] will be called.
     */
    @MainThread
    fun presentPromoCampaign(
        activity: Activity,
        campaign: PromoCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        redirection: (PromoDestination) -> Unit
    ) {
        // The destination is read when the click happens, not when the campaign is presented.
        presentCampaign(
            activity, campaign, campaign.creative, timeout, callback,
            { redirection(campaign.destination) }
        )
    }

    /**
     * Present [SubscriptionCampaign].
     * @param productClickListener Callback on product click.
     * Provides the first [CampaignSubscriptionProduct] of the campaign.
     * @param timeout Image campaign creative will be presented only if it is loaded within the given [timeout] in seconds.
     * Otherwise [CampaignPresenterCallback.onCampaignImpressionFail] will be called.
     */
    @MainThread
    fun presentSubscriptionCampaign(
        activity: Activity,
        campaign: SubscriptionCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (CampaignProduct) -> Unit
    ) {
        // With no products, the error is only logged and the method returns: no callback is called
        // and any dialog already shown stays open. The other product-based present methods below
        // follow the same rule.
        val product = campaign.products.firstOrNull() ?: run {
            val message = "Can't present subscription campaign (${campaign.name}). Product info is missed."
            Logger.logError(message, IllegalArgumentException(message))
            return
        }
        presentCampaign(
            activity, campaign, campaign.creative, timeout, callback,
            { productClickListener(product) }
        )
    }

    /**
     * Present [InAppCampaign].
     * @param productClickListener Callback on product click.
     * Provides the first [CampaignInAppProduct] of the campaign.
     * You have to perform an in-app purchase by yourself.
     * @param timeout Image campaign creative will be presented only if it is loaded within the given [timeout] in seconds.
     * Otherwise [CampaignPresenterCallback.onCampaignImpressionFail] will be called.
     */
    @MainThread
    fun presentInAppCampaign(
        activity: Activity,
        campaign: InAppCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (CampaignInAppProduct) -> Unit
    ) {
        val product = campaign.products.firstOrNull() ?: run {
            val message = "Can't present inApp campaign (${campaign.name}). Product info is missed."
            Logger.logError(message, IllegalArgumentException(message))
            return
        }
        presentCampaign(
            activity, campaign, campaign.creative, timeout, callback,
            { productClickListener(product) }
        )
    }

    /**
     * Present [NotificationCampaign].
     * @param timeout Image campaign creative will be presented only if it is loaded within the given [timeout] in seconds.
     * Otherwise [CampaignPresenterCallback.onCampaignImpressionFail] will be called.
     */
    @MainThread
    fun presentNotificationCampaign(
        activity: Activity,
        campaign: NotificationCampaign,
        callback: CampaignPresenterCallback,
        timeout: Int? = null
    ) {
        // No click action is given, so clicking reports only onCampaignClick, and the dialog
        // closes as well because NotificationCampaign is one of the close-on-click types.
        presentCampaign(activity, campaign, campaign.creative, timeout, callback)
    }

    /**
     * Present [RewardedVideoCampaign].
     * @param productClickListener Callback on product click.
     * Provides the first [CampaignRewardedProduct] of the campaign.
     * @param timeout Image campaign creative will be presented only if it is loaded within the given [timeout] in seconds.
     * Otherwise [CampaignPresenterCallback.onCampaignImpressionFail] will be called.
     */
    @MainThread
    fun presentRewardedCampaign(
        activity: Activity,
        campaign: RewardedVideoCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (CampaignRewardedProduct) -> Unit
    ) {
        val product = campaign.products.firstOrNull() ?: run {
            val message = "Can't present reward campaign (${campaign.name}). Product info is missed."
            Logger.logError(message, IllegalArgumentException(message))
            return
        }
        presentCampaign(
            activity, campaign, campaign.creative, timeout, callback,
            { productClickListener(product) }
        )
    }

    /**
     * Present [BonusCampaign].
     * @param productClickListener Callback on product click.
     * Provides the first [CampaignProduct] of the campaign.
     * @param timeout Image campaign creative will be presented only if it is loaded within the given [timeout] in seconds.
     * Otherwise [CampaignPresenterCallback.onCampaignImpressionFail] will be called.
     */
    @MainThread
    fun presentBonusCampaign(
        activity: Activity,
        campaign: BonusCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (CampaignProduct) -> Unit
    ) {
        val product = campaign.products.firstOrNull() ?: run {
            val message = "Can't present bonus campaign (${campaign.name}). Product info is missed."
            Logger.logError(message, IllegalArgumentException(message))
            return
        }
        presentCampaign(
            activity, campaign, campaign.creative, timeout, callback,
            { productClickListener(product) }
        )
    }

    /**
     * Present [MixedCampaign].
     * @param productClickListener Callback on product click.
     * Provides the first [CampaignProduct] of the campaign.
     * @param timeout Image campaign creative will be presented only if it is loaded within the given [timeout] in seconds.
     * Otherwise [CampaignPresenterCallback.onCampaignImpressionFail] will be called.
     */
    @MainThread
    fun presentMixedCampaign(
        activity: Activity,
        campaign: MixedCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (CampaignProduct) -> Unit
    ) {
        val product = campaign.products.firstOrNull() ?: run {
            val message = "Can't present mixed campaign (${campaign.name}). Product info is missed."
            Logger.logError(message, IllegalArgumentException(message))
            return
        }
        presentCampaign(
            activity, campaign, campaign.creative, timeout, callback,
            { productClickListener(product) }
        )
    }

    /**
     * Present [RateReviewCampaign].
     * @param timeout Image campaign creative will be presented only if it is loaded within the given [timeout] in seconds.
     * Otherwise [CampaignPresenterCallback.onCampaignImpressionFail] will be called.
     */
    @MainThread
    fun presentRateReviewCampaign(
        activity: Activity,
        campaign: RateReviewCampaign,
        callback: CampaignPresenterCallback,
        timeout: Int? = null
    ) {
        presentCampaign(activity, campaign, campaign.creative, timeout, callback)
    }

    /**
     * Invokes close current presented dialog.
     */
    @MainThread
    fun closePresentedDialog() {
        // Does nothing when no dialog is tracked.
        presentedDialog?.let { closeDialog(it) }
    }

    private fun presentCampaign(
        activity: Activity,
        campaign: Campaign,
        creative: Creative,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        clickAction: (() -> Unit)? = null
    ) {
        // Keeps a single dialog on screen. For image creatives the check is made again when the
        // bitmap arrives, because another dialog may have been shown in the meantime.
        if (isCampaignPresented()) closePresentedDialog()
        // Alert creatives are shown at once. An image creative gets a non-null wrapper because
        // presentImageCreative requires one. Any other creative type is only logged, and no
        // callback is called.
        when (creative) {
            is SystemAlertCreative -> presentAlertCreative(activity, campaign, creative.getAlertInfo(), callback, { clickAction?.invoke() })
            is NotificationAlertCreative -> presentAlertCreative(activity, campaign, creative.getAlertInfo(), callback)
            is ImageCreative -> presentImageCreative(activity, campaign, creative, timeout, callback, { clickAction?.invoke() })
            else -> {
                val message = "Can't present campaign (${campaign.name}). Unsupported creative type: $creative"
                Logger.logError(message, IllegalArgumentException(message))
            }
        }
    }

    /**
     * The impression is reported before the dialog is built. The dialog is not cancelable, so it
     * closes only through its two buttons.
     */
    private fun presentAlertCreative(
        activity: Activity,
        presentedCampaign: Campaign,
        info: AlertInfo,
        presentedCampaignCallback: CampaignPresenterCallback,
        clickAction: (() -> Unit)? = null
    ) {
        // The campaign and callback are stored before the impression callback, so
        // isCampaignPresented is already true while that callback runs.
        this.presentedCampaign = presentedCampaign
        this.presentedCampaignCallback = presentedCampaignCallback
        presentedCampaignCallback.onCampaignImpression(presentedCampaign.type)
        val dialog = createDialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_system_alert)

        // Sets the window width after the content view is in place; the height wraps the content.
        setWindowConstraints(activity, dialog.window)

        // The title is shown only when present; otherwise it keeps the visibility the layout gives
        // it.
        dialog.findViewById<TextView>(R.id.title).apply {
            val title = info.title
            if (title != null) {
                visibility = View.VISIBLE
                text = title
            }
        }
        dialog.findViewById<TextView>(R.id.message).text = info.message
        dialog.findViewById<Button>(R.id.btnYes).apply {
            val btnAction = info.actionBtn
            if (btnAction != null) {
                visibility = View.VISIBLE
                text = btnAction
            }
            setOnClickListener {
                // presentedCampaignCallback here is the parameter, not the field, so it still
                // works after closeDialog has cleared the field. The order is onDialogClose, then
                // onCampaignClick, then the click action.
                if (shouldCloseOnCampaignClick(presentedCampaign)) {
                    closeDialog(dialog)
                }
                presentedCampaignCallback.onCampaignClick(presentedCampaign.type)
                clickAction?.invoke()
            }
        }
        dialog.findViewById<Button>(R.id.btnNo).apply {
            text = info.closeBtn
            setOnClickListener {
                // Reports onDialogClose through closeDialog first, then onCampaignClose.
                closeDialog(dialog)
                presentedCampaignCallback.onCampaignClose(presentedCampaign.type)
            }
        }
        // Stored so closePresentedDialog and the next presentation can dismiss it.
        presentedDialog = dialog
        dialog.showFullScreen()
    }

    private fun setWindowConstraints(context: Context, window: Window?) {
        val maxWindowWidth = context.resources.getDimensionPixelSize(R.dimen.system_alert_max_width)
        val horizontalMargins = context.resources.getDimensionPixelSize(R.dimen.system_alert_horizontal_margin) * 2
        // For example, with a maximum width of 400 px, a screen 360 px wide and a 16 px margin,
        // the width is min(400, 360 − 32) = 328 px.
        val windowWidth = Math.min(maxWindowWidth, getScreenWidth(context) - horizontalMargins)
        window?.setLayout(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun presentImageCreative(
        activity: Activity,
        presentedCampaign: Campaign,
        creative: ImageCreative,
        timeout: Int? = null,
        presentedCampaignCallback: CampaignPresenterCallback,
        clickAction: () -> Unit
    ) {
        // A creative without a portrait URL is dropped without any callback.
        val portraitImageUrl = creative.portrait ?: return
        val showButtonTimeout = creative.showButtonTimeout
        // Both flags are shared by the Glide callback and the timeout runnable, which both run on
        // the main thread. canShow turns false when the deadline passes, and isShown records that
        // the dialog was displayed.
        var canShow = true
        var isShown = false
        activity.loadImageResource(portraitImageUrl) { image ->
            if (!canShow) return@loadImageResource
            isShown = true
            // This closes whatever dialog is on screen now, which may differ from the one
            // presentCampaign closed.
            if (isCampaignPresented()) closePresentedDialog()
            this.presentedCampaign = presentedCampaign
            this.presentedCampaignCallback = presentedCampaignCallback
            // Unlike alerts, an image impression is reported only once the bitmap is ready.
            presentedCampaignCallback.onCampaignImpression(presentedCampaign.type)
            showImageCreative(activity, presentedCampaign, creative, image, showButtonTimeout, presentedCampaignCallback, clickAction)
        }

        // With no timeout there is no deadline, and the creative appears whenever it loads; if it
        // never loads, nothing is reported.
        timeout ?: return
        // The timeout is in seconds; for example, 5 gives 5000 ms. The runnable always runs and
        // reports a failure only if nothing was shown by then.
        Handler().postDelayed({
            canShow = false
            if (!isShown)
                presentedCampaignCallback.onCampaignImpressionFail(presentedCampaign.type, "Timeout")
        }, timeout * 1000L)
    }

    /**
     * Builds and shows the dialog but does not set presentedCampaign or its callback; callers set
     * them beforehand.
     */
    internal fun showImageCreative(
        activity: Activity,
        campaign: Campaign,
        creative: ImageCreative,
        image: Bitmap,
        showButtonTimeout: Int,
        callback: CampaignPresenterCallback,
        clickAction: () -> Unit
    ) {
        val dialog = if (creative.isFullscreen()) {
            createFullscreenCreative(activity)
        } else {
            createPopupCreative(activity, creative.background)
        }

        dialog.findViewById<ImageView>(R.id.imageView).apply {
            setImageBitmap(image)
            // Follows the same order as the alert button: close when the type calls for it, report
            // the click, then run the action.
            setOnClickListener {
                if (shouldCloseOnCampaignClick(campaign)) {
                    closeDialog(dialog)
                }
                callback.onCampaignClick(campaign.type)
                clickAction.invoke()
            }
        }

        val closeButton = dialog.findViewById<View>(R.id.btnClose)
        val contentView = dialog.findViewById<View>(R.id.contentView)
        val dimView = dialog.findViewById<View>(R.id.dimView)
        closeButton.setOnClickListener { handleCloseClick(contentView, dimView, dialog, callback, campaign) }
        dialog.setCancelable(false) // It is required to prevent closing by any way except we allow it
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { closeDialog(dialog) } // Close on back-pressed once the dialog is made cancelable

        // With a showButtonTimeout of 0, the close button appears and cancelability is set at
        // once. Otherwise both wait that many seconds, and until then back press does nothing.
        if (showButtonTimeout == 0) {
            closeButton.visibility = View.VISIBLE
            // For example, a SubscriptionCampaign shown with isCreativesCancelable false never
            // becomes cancelable and closes only through its close button.
            dialog.setCancelable(isCreativesCancelable || isCancelable(campaign))
        } else {
            val delay = showButtonTimeout * 1000L
            closeButton.postDelayed({ showCloseButtonAfterDelay(closeButton, dialog, campaign) }, delay)
        }
        // Stored before showing so that a later presentation or closePresentedDialog can dismiss
        // it.
        presentedDialog = dialog
        dialog.showFullScreen()
        // After showing, the content view is padded by the insets that setupInsets reports.
        presentedDialog?.findViewById<View>(R.id.content)?.run {
            setupInsets(this) { insets -> setPadding(insets.left, insets.top, insets.right, insets.bottom) }
        }
    }

    /**
     * Runs after the delay, even if the user already closed the dialog in some other way.
     */
    private fun showCloseButtonAfterDelay(closeButton: View, dialog: Dialog, campaign: Campaign) {
        closeButton.visibility = View.VISIBLE
        dialog.setCancelable(isCreativesCancelable || isCancelable(campaign))
    }

    private fun handleCloseClick(
        contentView: View?,
        dimView: View?,
        dialog: Dialog,
        callback: CampaignPresenterCallback,
        campaign: Campaign
    ) {
        // callback is the parameter, so it still works after closeDialog clears
        // presentedCampaignCallback; onDialogClose comes before onCampaignClose.
        fun handleClose() {
            closeDialog(dialog)
            callback.onCampaignClose(campaign.type)
        }

        // Closes at once if either view is missing or no animator was supplied; otherwise the
        // dialog closes only when the exit fades end.
        if (contentView == null || dimView == null || animator == null) {
            handleClose()
        } else {
            animator.startExitAnimation(contentView, dimView) { handleClose() }
        }
    }

    /**
     * The fullscreen layout starts no enter animation; only the popup does.
     */
    private fun createFullscreenCreative(activity: Activity): Dialog =
        createDialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
            .apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_fullscreen_image)
            }

    /**
     * Uses the same fullscreen theme as the fullscreen creative, but with a transparent window so
     * the dim view and the card show over the activity.
     */
    private fun createPopupCreative(activity: Activity, background: CreativeBackground?): Dialog =
        createDialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
            .apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setContentView(R.layout.dialog_popup_image)

                val dimView = findViewById<View>(R.id.dimView)
                val contentView = findViewById<View>(R.id.contentView)

                // Without a background, the dim view keeps the colour set in the layout.
                if (background != null) {
                    dimView.setBackgroundColor(background.getColorWithAlpha())
                }

                // The style is applied before layout, so a custom popup width is in place when the
                // enter animation starts.
                popupCreativeStyle?.let {
                    applyPopupStyledAttributes(this, it)
                }

                /* Start animation only after contentView has been laid out */
                contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself on its first call, so the enter animation
                        // runs once; later layout changes, such as the insets padding, don't start
                        // it again.
                        view.removeOnLayoutChangeListener(this)
                        animator?.startEnterAnimation(contentView, dimView)
                    }
                })
            }

    /**
     * Each style attribute is applied only when it is set. contentPadding defaults to 0 and is
     * always written to all four margins of the card, as long as its layout params support
     * margins.
     */
    private fun applyPopupStyledAttributes(dialog: Dialog, @StyleRes styleRes: Int) {
        val attrs = dialog.context.obtainStyledAttributes(styleRes, R.styleable.PopupCreative)
        try {
            val btnCloseImage = attrs.getDrawable(R.styleable.PopupCreative_closeButtonImage)
            if (btnCloseImage != null) {
                dialog.findViewById<ImageView>(R.id.btnClose)?.setImageDrawable(btnCloseImage)
            }

            val frameBorderImage = attrs.getDrawable(R.styleable.PopupCreative_frameBorderImage)
            if (frameBorderImage != null) {
                dialog.findViewById<ImageView>(R.id.cardFrameView).apply {
                    background = frameBorderImage
                    visibility = View.VISIBLE
                }
            }

            // A zero or missing width keeps the width set in the layout.
            val popupWidth = attrs.getDimensionPixelSize(R.styleable.PopupCreative_popupWidth, 0)
            if (popupWidth > 0) {
                dialog.findViewById<View>(R.id.contentView).layoutParams.width = popupWidth
            }

            val popupContentPadding = attrs.getDimensionPixelSize(R.styleable.PopupCreative_contentPadding, 0)
            // If the card's params don't support margins, the cast gives null and no margin is
            // changed.
            with(dialog.findViewById<View>(R.id.cardView).layoutParams as? ViewGroup.MarginLayoutParams) {
                this?.marginStart = popupContentPadding
                this?.marginEnd = popupContentPadding
                this?.topMargin = popupContentPadding
                this?.bottomMargin = popupContentPadding
            }
        } catch (e: Exception) {
            Logger.logError("Error while apply popup style attributes.", e)
        } finally {
            // The TypedArray is recycled even when applying an attribute throws.
            attrs.recycle()
        }
    }

    /**
     * A theme id of 0 gives Dialog its default dialog theme; alerts use it. Each time the window
     * gains focus, ensureFullscreen is called again.
     */
    private fun createDialog(context: Context, @StyleRes themeResId: Int = 0) = object : Dialog(context, themeResId) {
        override fun onWindowFocusChanged(hasFocus: Boolean) {
            super.onWindowFocusChanged(hasFocus)
            if (hasFocus) ensureFullscreen()
        }
    }

    /**
     * dismiss runs before onDialogClose, and any exception is logged. The three tracking fields
     * are cleared in every case, whichever dialog was passed in.
     */
    internal fun closeDialog(di: DialogInterface) {
        try {
            di.dismiss()
            presentedCampaignCallback?.onDialogClose()
        } catch (e: Exception) {
            Logger.logError("Error while closing dialog.", e)
        }
        presentedCampaign = null
        presentedCampaignCallback = null
        presentedDialog = null
    }

}
