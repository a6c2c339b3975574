/*
 * Shows one WebView as the whole screen and loads the url extra into it; goToPrivacyPolicy starts
 * the screen on the privacy policy page bundled in the app's assets.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Loads the address its intent carries.
 */
class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The WebView is created in code rather than inflated, so it is the only child of the
        // content frame.
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra(URL) ?: "") })
    }

    companion object {
        const val URL = "url"

        fun goToPrivacyPolicy(context: Context) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(URL, "file:///android_asset/privacy_policy.html")
            )
        }
    }
}
