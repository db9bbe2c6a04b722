/*
 * Shared extensions: a connectivity check on Context, WebView helpers for an inline error page and
 * a fixed settings profile, a one-shot database read, debug-only string logging, and a
 * string-to-child reference under the "betnis" node.
 */
package dev.into.genericwebview

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

val Context.isInternetAvailable: Boolean
    get() {
        // Starts false, so no service, no active network or any thrown exception all give false;
        // true only when the active network is connected or connecting.
        var result = false
        try {
            val connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.run {
                val networkInfo = activeNetworkInfo
                result = networkInfo?.isConnectedOrConnecting ?: false
            }
        } catch (e: Exception) {
            return result
        }
        return result
    }

fun WebView.loadErrorPage(error:String = "") {
    val unavailableTXT = "\"Bir hata oluştu ve sayfa yüklenemiyor : "
    val html_data =
        "<html><body><div align=\"center\" >$unavailableTXT- $error" + "</div></body>"
    // Blanking first drops the failed page before the inline HTML loads; with the default empty
    // error the message simply ends in "- ".
    loadUrl("about:blank")
    loadDataWithBaseURL(null, html_data, "text/html", "UTF-8", null)
    invalidate()
}

fun WebView.setup(clients: Pair<WebViewClient, WebChromeClient>? = null): WebView {

    val appCachePath: String = context.cacheDir.absolutePath
    settings.apply {
        javaScriptEnabled = true
        setAppCacheEnabled(true)
        domStorageEnabled = true
        javaScriptCanOpenWindowsAutomatically = true
        saveFormData = true
        allowContentAccess = true
        allowFileAccess = true
        allowUniversalAccessFromFileURLs = false
        allowFileAccessFromFileURLs = false
        setAppCachePath(appCachePath)
        setSupportMultipleWindows(true)
        setGeolocationEnabled(true)
        pluginState = WebSettings.PluginState.ON
    }
    setBackgroundColor(Color.TRANSPARENT)

    // A null pair keeps the current clients; otherwise first becomes the WebViewClient and second
    // the WebChromeClient, and the same view returns for chaining.
    clients?.run {
        webViewClient = this.first
        webChromeClient = this.second
    }
    return this
}


fun DatabaseReference.fetchDataOnce(fetched: (DataSnapshot) -> Unit) {
    // Syncing lets the single read be answered from the local copy; on cancellation only a log
    // line is written and fetched is never called.
    keepSynced(true)
    addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            fetched(dataSnapshot)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            Log.d("fetchDataOnce", "${databaseError.message} details ${databaseError.details}")
        }
    })
}

fun String.addToConsole(removeOnRelease: Boolean = true) {
    // With the default true, release builds return here; passing false logs in every build.
    if (removeOnRelease)
        if (!BuildConfig.DEBUG)
            return
    Log.d("GwebLog", this)
}

val String.ref: DatabaseReference
    get() = FirebaseDatabase.getInstance().reference.child("betnis").child(this)
