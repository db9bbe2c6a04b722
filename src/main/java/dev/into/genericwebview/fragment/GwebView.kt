/*
 * Hosts the main WebView in a fragment and routes its events into a SharedViewModel shared with
 * the activity. onAttach stores the context and LocalData, onCreateView reads an optional start
 * URL from the arguments, and onViewCreated configures the WebView through setup, publishes it as
 * sharedWebView, then calls launchUrl. The WebViewClient publishes page titles and hands one URL
 * scheme to externalUrl instead of loading it. The WebChromeClient drives the progress bar and
 * forwards popup windows into the main view. launchUrl looks up the WebView through requireView,
 * so it works only once the view exists.
 */
package dev.into.genericwebview.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import dev.into.genericwebview.R
import dev.into.genericwebview.addToConsole
import dev.into.genericwebview.loadErrorPage
import dev.into.genericwebview.setup
import dev.into.genericwebview.util.LocalData
import dev.into.genericwebview.util.SITE_URL

/**
 * Argument key for the first URL to open; without it, launchUrl falls back to the stored site URL.
 */
const val RECEIVED_URL = "receivedurl"

class GwebView : Fragment() {

  private val sharedViewModel: SharedViewModel by activityViewModels()
  private lateinit var attachedContext: Context
  /**
   * Holds the hidden popup WebView made by onCreateWindow; newWindowCreated becomes true once that
   * popup's first URL has been forwarded, and nothing here resets it.
   */
  internal var newWebView: WebView? = null
  internal var newWindowCreated = false
  private lateinit var localData: LocalData
  private var receivedUrl: String? = null
  private var client: WebViewClient = object : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
      // Only non-null titles are published, so observers keep the previous title when a page has
      // none.
      if (view?.title != null) {
        sharedViewModel.pageTitle.value = view.title
      }
      super.onPageFinished(view, url)
    }

    override fun onReceivedError(
      view: WebView,
      request: WebResourceRequest,
      error: WebResourceError
    ) {

      // Description and code are read only on API 23 and later; on older devices errorDescription
      // stays empty and nothing is logged.
      var errorDescription = ""
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        errorDescription = error.description.toString() + "  " + error.errorCode
      }
      // Only host lookup failures of the page itself replace it with an error page. Other errors
      // are only logged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame &&
        error.errorCode == WebViewClient.ERROR_HOST_LOOKUP
      ) {
        val errorPage = "Bağlantı Koptu $errorDescription"
        view.loadErrorPage(errorPage)

      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Log.e("WEBERROR", "${error.description}" + " request " + request.url)
      }

      super.onReceivedError(view, request, error)
    }

    // Returning true stops this WebView from loading the URL. URLs with this scheme go to
    // externalUrl for an observer to handle, and every other URL returns false so the WebView
    // loads it normally.
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      "should override $url".addToConsole()
      return when {
        url.startsWith("whatsapp://") -> {
          sharedViewModel.externalUrl.value = url
          true
        }
        else -> {
          return false
        }
      }
    }
  }

  private var webChromeClient: WebChromeClient = object : WebChromeClient() {
    override fun onReceivedTitle(view: WebView?, title: String?) {
      super.onReceivedTitle(view, title)

    }

    // Popup windows get a hidden WebView whose first URL is loaded in the main WebView instead
    override fun onCreateWindow(
      view: WebView,
      isDialog: Boolean,
      isUserGesture: Boolean,
      resultMsg: Message
    ): Boolean {
      // Built with the context saved in onAttach and never added to the layout.
      newWebView = WebView(attachedContext)

      newWebView?.webViewClient = object : WebViewClient() {
        // On the popup's first navigation, its URL is loaded in the main view. The client is then
        // replaced with a plain WebViewClient, so later navigations in the popup are not forwarded
        // again.
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
          try {
            launchUrl(url)
            newWindowCreated = true
            newWebView?.webViewClient = WebViewClient()
            super.onPageStarted(view, url, favicon)
          } catch (e: Exception) {

          }

        }
      }
      newWebView?.visibility = View.GONE

      // The transport carries the new WebView back to the engine, and returning true reports that
      // a window was created.
      val transport: WebView.WebViewTransport = resultMsg.obj as WebView.WebViewTransport
      transport.webView = newWebView
      resultMsg.sendToTarget()
      return true
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
      // Progress events can arrive after the fragment is detached, when requireView would throw.
      if (!isAdded) {
        return
      }


      try {
        // 100 matches the max set in onViewCreated, so a finished load hides the bar and any other
        // value shows it with that progress.
        if (newProgress == 100) {
          requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        } else {
          requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
          requireView().findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
        }
      } catch (e: Exception) {
      }

      super.onProgressChanged(view, newProgress)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // With no argument, receivedUrl stays null and launchUrl loads the stored site URL.
    arguments?.getString(RECEIVED_URL)?.also {
      receivedUrl = it
    }

    return inflater.inflate(R.layout.fragment_gweb_view, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<ProgressBar>(R.id.progressBar).max = 100
    // setup receives both clients as a Pair, and the WebView it returns is published for other
    // observers.
    sharedViewModel.sharedWebView.value =
      requireView().findViewById<WebView>(R.id.webView).setup(Pair(client, webChromeClient))
    launchUrl(receivedUrl)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    attachedContext = context
    localData = LocalData(context)
  }


  /**
   * A null url loads the stored "su" value. The Referer is always that stored value. If loading
   * another url throws, it retries once with the stored value.
   */
  fun launchUrl(url: String? = null) {
    // The built-in default is used when nothing is stored under SITE_URL.
    val s = localData.read(SITE_URL, "https://site.example")
    val lUrl: String = if (url == null) s else url
    try {
      val extraHeaders = hashMapOf<String, String>()
      extraHeaders["Referer"] = s
      requireView().findViewById<WebView>(R.id.webView).loadUrl(lUrl, extraHeaders)
    } catch (e: Exception) {
      // The retry happens only when a different URL failed, so a failure on the stored URL itself
      // does not recurse again.
      if (lUrl != s) launchUrl(s)
    }

  }

}
