/*
 * Logs through Apputils under the MainActivity tag when a page finishes loading and when a load
 * error is reported, and otherwise keeps WebViewClient's default behaviour.
 */
package com.mellatix.displaypolposhtml.activity

import android.webkit.WebView
import android.webkit.WebViewClient
import com.mellatix.displaypolposhtml.utils.Apputils

class MainActivityWebViewClient : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Apputils.logDebug("MainActivity", "Page loaded successfully")
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        Apputils.logError("MainActivity", "WebView error: $description")
    }
}
