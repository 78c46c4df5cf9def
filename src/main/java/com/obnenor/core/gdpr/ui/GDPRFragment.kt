/*
 * Shows a consent screen whose colours, texts, link and animation come from values that the nested
 * Builder packs into the fragment's arguments. onCreate copies those arguments over the field
 * defaults, and onViewCreated applies the fields to the inflated layout. The more button opens
 * WebViewActivity with the stored URL and is hidden when no URL was given. The accept button calls
 * grant on a new GDPR built from the button's context.
 */
package com.obnenor.core.gdpr.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.obnenor.core.R
import com.obnenor.core.gdpr.GDPR

class GDPRFragment: Fragment() {

    companion object {}

    /**
     * Each key is the bundle name that a Builder setter writes and onCreate reads back, so two
     * entries with the same key string would overwrite each other's value.
     */
    enum class BundleKeys(val key: String) {
        BACKGROUND("background"),
        TITLE("title"),
        CONTENT("content"),
        MORE_URL("more_url"),
        BTN_MORE("more_btn"),
        BTN_MORE_COLOR("more_btn_color"),
        BTN_ACCEPT("accept_btn"),
        BTN_ACCEPT_COLOR("accept_btn_color"),
        LOTTIE("lottie_path")
    }

    /**
     * Collects settings into one Bundle. A setter that is never called leaves its key absent, so
     * the matching field default applies. Calling a setter twice keeps the last value.
     */
    class Builder {
        private val args = Bundle()

        fun setBackground(
            @ColorRes resId: Int
        ): Builder {
            args.putInt(BundleKeys.BACKGROUND.key, resId)
            return this
        }

        fun setTitle(
            @StringRes resId: Int
        ): Builder {
            args.putInt(BundleKeys.TITLE.key, resId)
            return this
        }

        fun setBody(
            @StringRes resId: Int
        ): Builder {
            args.putInt(BundleKeys.CONTENT.key, resId)
            return this
        }

        fun setMoreUrl(
            url: String
        ): Builder {
            args.putString(BundleKeys.MORE_URL.key, url)
            return this
        }

        fun setMoreButtonText(
            @StringRes resId: Int
        ): Builder {
            args.putInt(BundleKeys.BTN_MORE.key, resId)
            return this
        }

        fun setMoreButtonTextColor(
            @ColorRes resId: Int
        ): Builder {
            args.putInt(BundleKeys.BTN_MORE_COLOR.key, resId)
            return this
        }

        fun setAcceptButtonText(
            @StringRes resId: Int
        ): Builder {
            args.putInt(BundleKeys.BTN_ACCEPT.key, resId)
            return this
        }

        fun setAcceptButtonTextColor(
            @ColorRes resId: Int
        ): Builder {
            args.putInt(BundleKeys.BTN_ACCEPT_COLOR.key, resId)
            return this
        }

        fun setLottieAssetsPath(
            path: String
        ): Builder {
            args.putString(BundleKeys.LOTTIE.key, path)
            return this
        }

        /**
         * The arguments are attached here, before the fragment is created, because onCreate reads
         * them.
         */
        fun build(): GDPRFragment {
            val fragment = GDPRFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * These are the defaults for when a key is absent from the arguments, and onCreate overwrites
     * each one whose key is present.
     */
    @ColorRes
    private var backgroundResId = R.color.white
    @StringRes
    private var titleResId = R.string.gdpr_dialog_welcome
    @StringRes
    private var contentResId = R.string.gdpr_dialog_body
    /**
     * When this stays null, onViewCreated hides the more button.
     */
    private var moreUrl: String? = null
    @StringRes
    private var moreBtnTextResId = R.string.gdpr_dialog_more
    @ColorRes
    private var moreBtnColorResId = R.color.oliveButton
    @StringRes
    private var acceptBtnTextResId = R.string.gdpr_dialog_accept
    @ColorRes
    private var acceptBtnColorResId = R.color.oliveButton
    /**
     * When this is null, the Lottie setup in onViewCreated is skipped.
     */
    private var lottiePath : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With null arguments every field keeps its default. Each getInt passes the current field
        // as its fallback, so a missing key keeps the default. For example, if only setTitle(x)
        // was called, titleResId becomes x and backgroundResId stays R.color.white.
        arguments?.run {
            backgroundResId = getInt(BundleKeys.BACKGROUND.key, backgroundResId)
            titleResId = getInt(BundleKeys.TITLE.key, titleResId)
            contentResId = getInt(BundleKeys.CONTENT.key, contentResId)
            // getString with no default returns null for a missing key, so no setMoreUrl call
            // means no more button.
            moreUrl = getString(BundleKeys.MORE_URL.key)
            moreBtnTextResId = getInt(BundleKeys.BTN_MORE.key, moreBtnTextResId)
            moreBtnColorResId = getInt(BundleKeys.BTN_MORE_COLOR.key, moreBtnColorResId)
            acceptBtnTextResId = getInt(BundleKeys.BTN_ACCEPT.key, acceptBtnTextResId)
            acceptBtnColorResId = getInt(BundleKeys.BTN_ACCEPT_COLOR.key, acceptBtnColorResId)
            lottiePath = getString(BundleKeys.LOTTIE.key, null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false for attachToRoot lets the fragment manager add the view to container
        // itself.
        return inflater.inflate(R.layout.fragment_gdpr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ConstraintLayout>(R.id.mainBg).run {
            setBackgroundResource(backgroundResId)
        }

        requireView().findViewById<TextView>(R.id.txtTitle).text = getString(titleResId)
        requireView().findViewById<TextView>(R.id.txtBody).text = getString(contentResId)

        requireView().findViewById<Button>(R.id.btnMore).run {
            text = getString(moreBtnTextResId)
            // setTextColor needs a colour value, not a resource id, so ContextCompat.getColor
            // resolves the id against this button's context first.
            setTextColor(
                ContextCompat.getColor(context, moreBtnColorResId)
            )

            // The field is copied to a local val because a mutable property cannot be smart cast
            // to non-null, and the click listener needs a non-null url.
            val url = moreUrl
            if(url == null) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                // The URL goes under WebViewActivity.URL, which is the extra that activity reads
                // and finishes without.
                setOnClickListener {
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra(WebViewActivity.URL, url)
                    startActivity(intent)
                }
            }
        }

        requireView().findViewById<Button>(R.id.btnAccept).run {
            text = getString(acceptBtnTextResId)
            setTextColor(
                ContextCompat.getColor(context, acceptBtnColorResId)
            )
            setOnClickListener{
                // Consent is recorded through a new GDPR instance built from the clicked view's
                // context.
                GDPR(it.context).grant()
            }
        }

        // The lookup is nullable, so a layout without lottieAnimation skips the animation as well.
        // Otherwise the animation is loaded from the asset path, started and set to repeat without
        // end.
        lottiePath?.let { path ->
            requireView().findViewById<LottieAnimationView?>(R.id.lottieAnimation)?.run {
                setAnimation(path)
                playAnimation()
                setRepeatCount(LottieDrawable.INFINITE)
            }
        }
    }
}
