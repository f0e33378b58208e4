/*
 * Hosts a WebView that loads the URL passed in the "homeUrl" extra and sends certain link taps to
 * other apps. onCreate sets up the WebView only when StoreRepo.store has meta; otherwise nothing
 * loads. The main client handles tel, mailto, WhatsApp and Facebook links itself and leaves all
 * other links to the WebView. Popup windows get a throwaway WebView whose navigations are sent to
 * an external viewer. Back steps through the WebView history and, once that is empty, shows a
 * confirmation dialog that can close the activity.
 */
package com.valritor.mahasupermarket

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A missing extra becomes an empty string, which is passed straight to loadUrl.
        val homeUrl = intent.getStringExtra("homeUrl") ?: ""
        // Set before the return below, as Back reads it.
        webView = findViewById(R.id.webView)
        // Without store meta the activity stops here, with no settings, clients or page load, and
        // the layout stays as inflated.
        val meta = StoreRepo.store?.meta ?: return
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        // With multiple windows on, the page's new-window requests reach onCreateWindow below
        // instead of loading in place.
        webView.settings.setSupportMultipleWindows(true)
        webView.loadUrl(homeUrl)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // The temporary WebView is added under the requesting view and returned through
                // the transport message, so the new window's first navigation reaches its client
                // instead of being shown.
                val tempWebView = WebView(this@MainActivity)
                view?.addView(tempWebView)
                val transport: WebView.WebViewTransport =
                    resultMsg?.obj as WebView.WebViewTransport
                transport.webView = tempWebView
                resultMsg.sendToTarget()
                // Links opened in a new window are handed to an external app
                tempWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        browserIntent.data = request?.url
                        startActivity(browserIntent)
                        return true
                    }
                }
                // Returning true tells the WebView that a window was created, to match the
                // transport already sent.
                return true
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // This runs after every finished page, including later navigations, and only swaps
                // the progress bar for the page.
                progressBar.visibility = View.GONE
                webView.visibility = View.VISIBLE
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request gives the string "null", which matches no branch and falls
                // through to the default handling.
                val clickUrl = request?.url.toString()
                // tel and mailto are matched by prefix, but whatsapp and facebook by substring, so
                // any URL that contains those words anywhere, even in a query, is also diverted.
                if (clickUrl.startsWith("tel")) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(clickUrl)
                    // With no dialer or mail app, the link does nothing.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                } else if (clickUrl.startsWith("mailto")) {
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse(clickUrl)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                } else if (clickUrl.contains("whatsapp")) {
                    // True is returned either way, so a WhatsApp link never loads inside the
                    // WebView, even when the app is missing.
                    if (!isWhatsappInstalled()) {
                        Toast.makeText(this@MainActivity, "Whatsapp not installed", Toast.LENGTH_SHORT).show()
                    } else {
                        // The message text sits between "&text=" and "&source="
                        val queries = if (clickUrl.contains("text=")) {
                            clickUrl.split("&text=", "&source=")
                        } else emptyList()
                        val intent = Intent(Intent.ACTION_VIEW)
                        val uri = "http://api.whatsapp.com/send?phone=" +
                                if (meta.verifiedPhoneNumber.isNotEmpty()) {
                                    meta.verifiedPhoneNumber
                                } else meta.phoneNumber
                        val location =
                            if (queries.size > 1 && queries[1].isNotEmpty()) {
                                "$uri&text=${queries[1]}"
                            } else {
                                uri
                            }
                        intent.data = Uri.parse(location)
                        // Pinning the package sends the intent only to WhatsApp instead of
                        // offering a chooser.
                        intent.setPackage("com.whatsapp")
                        startActivity(intent)
                    }
                    return true
                } else if (clickUrl.contains("facebook")) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(clickUrl)
                    startActivity(intent)
                    return true
                }
                // Any other URL gets the default handling, and the WebView loads it itself.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-down of Back is consumed; other keys and the key-up go to the default
        // handling.
        if (event?.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // History comes first, so Back steps back through pages before the exit prompt
                    // appears.
                    if (webView.canGoBack())
                        webView.goBack()
                    else
                        askForVerification()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun askForVerification() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.confirmation_dialog)
        val confirmButton =
            dialog.findViewById<AppCompatButton>(R.id.confirmationPositiveButton)
        val negativeButton =
            dialog.findViewById<AppCompatButton>(R.id.confirmationNegativeButton)
        confirmButton.setOnClickListener {
            dialog.dismiss()
            // Only the confirm button ends the activity; the negative button just closes the
            // dialog.
            finish()
        }
        negativeButton.setOnClickListener {
            dialog.dismiss()
        }
        // A transparent window background lets the layout's own shape show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        // The size is set after show, at 90% of screen width, so a 1080 px wide screen gives 972
        // px.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun isWhatsappInstalled(): Boolean {
        val pm = packageManager
        return try {
            // Only the NameNotFoundException for an absent package is used as the signal; the
            // returned info is ignored.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

}
