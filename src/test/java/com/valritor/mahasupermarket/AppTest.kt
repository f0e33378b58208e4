/*
 * Tests the app end to end under Robolectric. Each test writes a store document into a temporary
 * folder and launches the loading screen. It then advances the main looper to drive the switch to
 * the storefront WebView. Helpers build the document, open the storefront and fake link clicks
 * through the WebView's client, so tests check started intents, dialogs and toasts instead of real
 * navigation. The order of steps matters: serve the document, launch, then idle the looper before
 * reading any result.
 */
package com.valritor.mahasupermarket

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(AppRunner::class)
class AppTest {
    /**
     * Gives each test a fresh folder, so a document served in one test never reaches the next.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * The idle and idleFor calls run queued and delayed main-thread tasks, which is how these
     * tests move the clock.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        // Points the store at this test's folder; it must be set before launch reads a document.
        System.setProperty("firestore.dir", folder.root.path)
        // Clears the cached store, so assertions on StoreRepo.store see only this test's load.
        StoreRepo.store = null
    }

    /** Serves the text as document store/<storeId>, or removes it when null. */
    private fun serve(document: String?) {
        // The document name is fixed, so each serve overwrites the previous document; mkdirs does
        // nothing when the folder already exists.
        val file = File(File(folder.root, "store").apply { mkdirs() }, "uXrOLVVTKmQU6ezk36AtumNUWob2.json")
        if (document == null) file.delete() else file.writeText(document)
    }

    /** Starts the app from its launcher on a store with the given meta and lets it read the document. */
    private fun startOn(meta: String): Activity {
        // The meta text is raw JSON members spliced inside braces, e.g. "c": 5 becomes {"meta":
        // {"c": 5}}; callers must pass a valid fragment.
        serve("""{"meta": {$meta}}""")
        // Runs pending tasks but not delayed ones, so the document has been read but the
        // storefront has not opened yet.
        return launch().also { looper.idle() }
    }

    private fun storefront(meta: String = """"username": "maha", "phoneNumber": "111""""): Activity {
        val loading = startOn(""""lUrl": "https://img.example/l.png", $meta""")
        // Waits out the 2000 ms delay that the loading test pins down exactly.
        looper.idleFor(Duration.ofMillis(2000))
        return open(shadowOf(loading).nextStartedActivity)
    }

    private val Activity.webView get() = findViewById<WebView>(R.id.webView)
    private fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity
    private fun Activity.back() = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    /**
     * Calls the client directly: true means the app handled the link itself, false lets the
     * WebView load it.
     */
    private fun Activity.click(url: String) = webView.webViewClient.shouldOverrideUrlLoading(webView, request(url))
    private fun Activity.installWhatsapp() =
        shadowOf(packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })

    /**
     * A main-frame GET with a gesture; only the address varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startUpRegistersSecondaryFirebaseAppAndLogsFailures() {
        // Startup under the runner has already registered the "secondary" app once.
        assertEquals("YOUR_PROJECT_ID", FirebaseApp.getInstance("secondary").options.projectId)
        // Registering "secondary" twice throws inside Firebase: App logs it and the start goes on.
        val app = RuntimeEnvironment.getApplication()
        // Both flags are reset so that onCreate tries to register again.
        App.isFirebaseInstanceInitialized = false
        FirestoreHelper.initializedApp = false
        app.onCreate()
        assertTrue(ShadowLog.getLogsForTag("MerchantApps").any { it.msg == "slow internet" })
        // Without a default Firebase app, nothing is registered.
        FirebaseApp.getApps(app).forEach { it.delete() }
        App.isFirebaseInstanceInitialized = false
        FirestoreHelper.initializedApp = false
        app.onCreate()
        assertTrue(FirebaseApp.getApps(app).isEmpty())
    }

    @Test
    fun loadingScreenCachesStoreShowsLogoAndOpensStorefrontAfter2000ms() {
        // The extra numeric field c checks that non-string meta values convert too.
        val loading = startOn(""""name": "Maha", "username": "maha", "lUrl": "https://img.example/l.png", "c": 5""")
        assertEquals(Meta(name = "Maha", username = "maha", lUrl = "https://img.example/l.png", c = 5),
            StoreRepo.store!!.meta)
        assertTrue(FirestoreHelper.fireStoreInstance().firestoreSettings.isPersistenceEnabled)
        assertEquals(listOf("https://img.example/l.png"), logos)
        // At 1999 ms nothing has started yet; one more millisecond crosses the 2000 ms threshold.
        looper.idleFor(Duration.ofMillis(1999))
        assertNull(loading.started())
        looper.idleFor(Duration.ofMillis(1))
        val intent = loading.started()!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("https://www.storefront.example/maha", intent.getStringExtra("homeUrl"))
        // The loading screen finishes itself, so Back from the storefront does not return to it.
        assertTrue(loading.isFinishing)
        // A store without a logo address still opens the storefront.
        val noLogo = startOn(""""username": "maha"""")
        looper.idleFor(Duration.ofMillis(2000))
        assertTrue(logos.isEmpty())
        assertEquals(MainActivity::class.java.name, noLogo.started()!!.component!!.className)
    }

    @Test
    fun loadingScreenStaysWhenDocumentIsMissingUnreadableOrDoesNotConvert() {
        // Covers three failure cases: a missing file, malformed JSON, and a username of the wrong
        // type.
        for (document in listOf(null, "{not json", """{"meta": {"username": 7}}""")) {
            serve(document)
            val loading = launch()
            // 3000 ms is well past the 2000 ms switch, so a missed transition would show up here.
            looper.idleFor(Duration.ofMillis(3000))
            // The document is passed as the assertion message, so a failure names the case that
            // broke.
            assertNull(document, loading.started())
            assertNull(document, StoreRepo.store)
            assertTrue(document, logos.isEmpty())
        }
    }

    @Test
    fun homeAddressIsDThenUsernameThenId() {
        // Precedence: d wins when set, then username, then id, each appended to the storefront
        // base address.
        assertEquals("https://shop.example", Meta(id = "i", username = "u", d = "https://shop.example").url())
        assertEquals("https://www.storefront.example/u", Meta(id = "i", username = "u").url())
        assertEquals("https://www.storefront.example/i", Meta(id = "i").url())
    }

    @Test
    fun storefrontLoadsHomeAddressAndShowsWebViewWhenPageFinishes() {
        val main = storefront()
        val webView = main.webView
        with(webView.settings) {
            // Multiple windows must be supported for the new-window test to reach onCreateWindow.
            assertTrue(javaScriptEnabled && domStorageEnabled && useWideViewPort && supportMultipleWindows())
        }
        assertEquals("https://www.storefront.example/maha", shadowOf(webView).lastLoadedUrl)
        // Fires the page-finished callback by hand; that callback hides the progress bar and
        // reveals the WebView.
        webView.webViewClient.onPageFinished(webView, "https://www.storefront.example/maha")
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun storefrontWithoutCachedStoreOnlySetsLayout() {
        val app = RuntimeEnvironment.getApplication()
        // Opens the storefront directly while StoreRepo.store is still null from setUp.
        val main = open(Intent(app, MainActivity::class.java).putExtra("homeUrl", "https://shop.example"))
        assertNull(shadowOf(main.webView).lastLoadedUrl)
        main.back()
        // Back still asks before quitting, even though no page was loaded.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun contactLinksGoToOtherAppsAndOtherLinksStay() {
        val main = storefront()
        // Each pair is a link and the intent action it must produce; the Facebook link opens as a
        // plain view.
        for ((url, action) in listOf("tel:+94111" to Intent.ACTION_DIAL, "mailto:a@shop.example" to Intent.ACTION_SENDTO,
                "https://m.facebook.com/maha" to Intent.ACTION_VIEW)) {
            assertTrue(main.click(url))
            val intent = main.started()!!
            assertEquals(action, intent.action)
            assertEquals(url, intent.dataString)
        }
        // A link on the store's own site returns false, so the WebView loads it.
        assertFalse(main.click("https://www.storefront.example/maha/cart"))
        // With no dialer or mail app, phone and mail links do nothing.
        shadowOf(main.application).checkActivities(true)
        assertTrue(main.click("tel:+94111") && main.click("mailto:a@shop.example"))
        assertNull(main.started())
    }

    @Test
    fun whatsappLinkOpensWhatsappWithVerifiedNumberAndText() {
        // The verified number 222 must win over phoneNumber 111.
        val main = storefront(""""username": "maha", "phoneNumber": "111", "verifiedPhoneNumber": "222"""")
        main.installWhatsapp()
        assertTrue(main.click("https://api.whatsapp.com/send?phone=9&text=Hi%20there&source=web"))
        val intent = main.started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The link is rebuilt: the scheme becomes http, the phone is replaced, source is dropped
        // and the text stays encoded.
        assertEquals("http://api.whatsapp.com/send?phone=222&text=Hi%20there", intent.dataString)
        assertEquals("com.whatsapp", intent.`package`)
    }

    @Test
    fun whatsappLinkToastsWithoutAppAndSendsPhoneNumberWithoutText() {
        val main = storefront()
        assertTrue(main.click("https://api.whatsapp.com/send?phone=9&text=Hi"))
        assertEquals("Whatsapp not installed", ShadowToast.getTextOfLatestToast())
        assertNull(main.started())
        main.installWhatsapp()
        // An absent text and an empty text both give a link with the phone number only.
        for (url in listOf("https://api.whatsapp.com/send?phone=9", "https://api.whatsapp.com/send?phone=9&text=&source=web")) {
            assertTrue(main.click(url))
            assertEquals(url, "http://api.whatsapp.com/send?phone=111", main.started()!!.dataString)
        }
    }

    @Test
    fun newWindowLinkGoesToAnotherApp() {
        val main = storefront()
        // The transport carries the new WebView back to the caller through the message.
        val transport = main.webView.WebViewTransport()
        var handedBack = false
        // The handler flips the flag when the message is sent to its target.
        val message = Message.obtain(Handler(Looper.getMainLooper()) { handedBack = true; true }, 0, transport)
        // Arguments are isDialog false and isUserGesture true; returning true means a window was
        // created.
        assertTrue(shadowOf(main.webView).webChromeClient.onCreateWindow(main.webView, false, true, message))
        // Delivers the queued message so that the handler runs.
        looper.idle()
        assertTrue(handedBack)
        val window = transport.webView
        // Every link in the popup window leaves the app through a view intent.
        assertTrue(window.webViewClient.shouldOverrideUrlLoading(window, request("https://partner.example/offer")))
        val intent = main.started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://partner.example/offer", intent.dataString)
    }

    @Test
    fun backWalksWebHistoryThenAsksBeforeQuitting() {
        val main = storefront()
        // Two history entries make canGoBack true for the first Back.
        shadowOf(main.webView).pushEntryToHistory("https://www.storefront.example/maha")
        shadowOf(main.webView).pushEntryToHistory("https://www.storefront.example/maha/cart")
        main.back()
        // The first Back goes back in web history and shows no dialog.
        assertEquals(1, shadowOf(main.webView).goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())
        // With nothing left to go back to, Back opens the quit confirmation.
        main.back()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog spans 90% of the screen width, e.g. 480 px gives 432.
        assertEquals((main.resources.displayMetrics.widthPixels * 0.9).toInt(), dialog.window!!.attributes.width)
        dialog.findViewById<View>(R.id.confirmationNegativeButton).performClick()
        // The negative button closes the dialog and keeps the storefront open.
        assertFalse(dialog.isShowing || main.isFinishing)
        main.back()
        // The positive button finishes the activity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmationPositiveButton).performClick()
        assertTrue(main.isFinishing)
    }
}
