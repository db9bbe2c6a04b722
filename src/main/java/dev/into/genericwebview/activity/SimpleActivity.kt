/*
 * Hosts one WebView that first loads the intent's "url" extra or the stored SITE_URL. Every
 * navigation the page makes is routed back through launchUrl into the same WebView. A page that
 * opens a new window gets a hidden WebView whose first page start is forwarded to the main
 * WebView, and that sets newWindowCreated. onBackPressed checks that flag first: after such a
 * forward it relaunches this activity on a cleared task. Otherwise it steps back through WebView
 * history, and at the start of history it needs a second press within two seconds to leave.
 */
package dev.into.genericwebview.activity

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import dev.into.genericwebview.R
import dev.into.genericwebview.isInternetAvailable
import dev.into.genericwebview.loadErrorPage
import dev.into.genericwebview.setup
import dev.into.genericwebview.util.LocalData
import dev.into.genericwebview.util.SITE_URL
import android.content.Intent
import android.net.Uri

class SimpleActivity : AppCompatActivity() {

    private var backPressedOnce = false
    internal var client: WebViewClient = object : WebViewClient() {

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            var message = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                message = error.description.toString() + "  " + error.errorCode
            }
            // Only a main-frame host lookup failure replaces the page with the error page, and
            // other failures are just logged. Below API 23 no branch runs, because the error's
            // description and code are read only on M and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame && error.errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                view.loadErrorPage("Bağlantı Koptu " + message)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("WEBERROR", error.description.toString() + " request " + request.url)
            }
            super.onReceivedError(view, request, error)
        }

        // Returning true after loading the URL directly keeps every link inside this WebView.
        // launchUrl also falls back to the start URL if loadUrl throws.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            launchUrl(url)
            return true
        }
    }
    internal var newWebView: WebView? = null
    internal var newWindowCreated = false
    private var chromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // The new window's WebView uses the application context and stays hidden. It is handed
            // back through the transport message so that the page's new-window load targets it.
            newWebView = WebView(applicationContext)
            newWebView?.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    try {
                        // The first page start in the new window is sent to the main WebView.
                        // Swapping in a plain client afterwards stops any further forwarding from
                        // this window, and exceptions here are swallowed.
                        launchUrl(url)
                        newWindowCreated = true
                        newWebView?.webViewClient = WebViewClient()
                        super.onPageStarted(view, url, favicon)
                    } catch (e: Exception) {
                    }

                }
            }
            newWebView?.visibility = View.GONE
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()
            return true
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // The bar hides at 100 and otherwise shows the current progress value.
            if (newProgress == 100) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            } else {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
            }
            super.onProgressChanged(view, newProgress)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple)

        val webView = findViewById<WebView>(R.id.webView)
        webView.setup()
        webView.webViewClient = client
        webView.webChromeClient = chromeClient
        // The clients are attached before this first load so that it already goes through them.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        // A new intent delivered to a running instance reloads the WebView from its "url" extra.
        handleIntent(intent)
        super.onNewIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (null != intent?.extras) {
            val url = intent.extras?.getString("url", LocalData.with(this).read(SITE_URL, "https://webapp.example"))
            launchUrl(url?.takeIf { isWebUrl(it) })
        } else {
            launchUrl()
        }
    }

    private fun isWebUrl(url: String): Boolean {
        // A URL without a scheme, such as "example.com/page", parses to a null scheme and is
        // rejected.
        val scheme = Uri.parse(url).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    override fun onBackPressed() {
        // After a new-window forward, back clears the flag and restarts this activity with
        // CLEAR_TOP and NEW_TASK instead of going back in history.
        if (newWindowCreated) {
            newWindowCreated = false
            val i = Intent(this, SimpleActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
            finish()
        } else if (!isInternetAvailable) {
            super.onBackPressed()
        } else if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            defaultBackPress()
        }
    }

    /**
     * A null url means the stored SITE_URL, which is read again on every call. If loadUrl throws,
     * it retries with that start URL.
     */
    internal fun launchUrl(url: String? = null) {
        val startup = LocalData.with(this).read(SITE_URL, "https://webapp.example")
        val lUrl = url ?: startup
        try {
            findViewById<WebView>(R.id.webView).loadUrl(lUrl)
        } catch (e: Exception) {
            launchUrl(startup)
        }

    }

    private fun defaultBackPress() {
        if (backPressedOnce) {
            super.onBackPressed()
            return
        }

        // The first press only sets the flag and shows a toast. A second press within 2000 ms runs
        // the default back handling, and the delayed reset clears the flag otherwise.
        backPressedOnce = true
        Toast.makeText(this, getString(R.string.toast_warn_backpress), Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ backPressedOnce = false }, 2000)
    }
}
