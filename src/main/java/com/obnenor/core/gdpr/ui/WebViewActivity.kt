/*
 * Shows the page whose address arrives in the URL extra, with a progress bar while it loads and a
 * close button. The inner client pushes false into a subject when a page starts and true when it
 * finishes. onCreate subscribes on the main thread to toggle the bar, and onDestroy disposes that
 * subscription.
 */
package com.obnenor.core.gdpr.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.obnenor.core.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class WebViewActivity : AppCompatActivity() {

    companion object {
        const val URL = "url"
    }

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val url = intent.getStringExtra(URL)

        // finish() does not return from onCreate, so even without a URL the close listener below
        // is still attached.
        if(url == null) {
            finish()
        } else {
            // The subscription is made before loadUrl because a PublishSubject only delivers
            // values emitted after subscribing, and the first onPageStarted must not be missed.
            val webViewClient = GDPRWebViewClient()
            disposables.add(
                webViewClient.loadStatus
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { isComplete ->
                        findViewById<ProgressBar>(R.id.pbLoading).visibility = if(isComplete) View.GONE else View.VISIBLE
                    }
            )

            findViewById<WebView>(R.id.webView).run {
                this.webViewClient = webViewClient
                settings.javaScriptEnabled = true
                loadUrl(url)
            }
        }

        findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
            finish()
        }
    }

    /**
     * Disposing stops any further load events from touching the progress bar once the activity is
     * being destroyed.
     */
    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    inner class GDPRWebViewClient: WebViewClient() {

        /**
         * This holds no last value; each page start or finish is delivered only to observers
         * subscribed at that moment.
         */
        val loadStatus = PublishSubject.create<Boolean>()

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            loadStatus.onNext(false)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            loadStatus.onNext(true)
        }
    }
}
