package com.valritor.mahasupermarket

import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start, not a test: runs the app as Android would (AppRunner) on the store document in stubs/
 * and prints what a user would see. Run: mvn test -Dtest=Start
 */
@RunWith(AppRunner::class)
class Start {
    @Test
    fun start() {
        System.setProperty("firestore.dir", "stubs")
        val loading = launch()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        println("Screen: ${loading.javaClass.simpleName}; logo asked of Picasso: $logos")
        looper.idleFor(Duration.ofMillis(2000))
        val intent = shadowOf(loading).nextStartedActivity
            ?: return println("Still on the loading screen: the store document was not read")
        val main = open(intent)
        val webView = main.findViewById<WebView>(R.id.webView)
        println("Screen: ${main.javaClass.simpleName}; WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
    }
}
