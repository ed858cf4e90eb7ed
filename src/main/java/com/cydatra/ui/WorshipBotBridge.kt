package com.cydatra.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class WorshipBotBridge(
    private val onEnded: () -> Unit
) {
    /**
     * WebView invokes JavascriptInterface methods on a background thread, not the main thread.
     */
    @JavascriptInterface
    fun onEnded() {
        // Invoke the callback property (not this method) on the main thread
        Handler(Looper.getMainLooper()).post { onEnded.invoke() }
    }
}
