/*
 * Robolectric tests of what the WebViews load: SimpleActivity falls back to the stored site for a
 * non-web URL, GwebView loads its argument with the site as Referer and takes a late popup without
 * failing, and both activities show the error page only when the main frame fails. Before each
 * test the database is empty and su holds the site.
 */
package dev.into.genericwebview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.navigation.findNavController
import dev.into.genericwebview.activity.DrawerActivity
import dev.into.genericwebview.activity.SimpleActivity
import dev.into.genericwebview.fragment.GwebView
import dev.into.genericwebview.util.LocalData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

class WebPageTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun storeSite() {
        useDatabase("{}")
        LocalData.with(app).write("su", "https://site.test/")
    }

    private fun simpleActivityLoads(url: String): String? {
        val intent = Intent(app, SimpleActivity::class.java).putExtra("url", url)
        val activity = Robolectric.buildActivity(SimpleActivity::class.java, intent).setup().get()
        return shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    fun simpleActivityLoadsAWebUrlElseTheStoredSite() {
        assertEquals("https://site.test/page", simpleActivityLoads("https://site.test/page"))
        // A mailto link is not a web URL, so the stored su site is loaded instead.
        assertEquals("https://site.test/", simpleActivityLoads("mailto:someone@site.test"))
    }

    @Test
    fun gwebViewLoadsItsUrlWithTheSiteAsReferer() {
        val drawer = Robolectric.buildActivity(DrawerActivity::class.java).setup().get()
        idle()
        drawer.findNavController(R.id.nav_host_fragment)
            .navigate(R.id.gwebView, Bundle().apply { putString("receivedurl", "https://site.test/offer") })
        idle()
        val page = shadowOf(drawer.findViewById<WebView>(R.id.webView))
        assertEquals("https://site.test/offer", page.lastLoadedUrl)
        // The Referer is the su value written before the test.
        assertEquals("https://site.test/", page.lastAdditionalHttpHeaders["Referer"])

        // A popup that starts after the page was left finds no view to load into.
        val fragment = drawer.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as GwebView
        drawer.findNavController(R.id.nav_host_fragment).popBackStack()
        idle()
        // The test passes if this call returns without throwing.
        fragment.launchUrl("https://site.test/popup")
    }

    private fun failHostLookup(web: WebView, mainFrame: Boolean) {
        // A dynamic proxy answers isForMainFrame with the given flag and every other call, such as
        // getUrl, with the part's URL.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            if (method.name == "isForMainFrame") mainFrame else Uri.parse("https://cdn.test/part.js")
        } as WebResourceRequest
        // A host-lookup failure, the error a lost connection gives.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Calls the client the activity set, as WebView would on a failed request.
        shadowOf(web).webViewClient.onReceivedError(web, request, error)
    }

    @Test
    fun onlyAFailedPageNotAFailedPartOfItShowsTheErrorPage() {
        val simple = Robolectric.buildActivity(SimpleActivity::class.java).setup().get()
        val drawer = Robolectric.buildActivity(DrawerActivity::class.java,
            Intent(app, DrawerActivity::class.java).putExtra("url", "https://site.test/page")).setup().get()
        idle()
        for (web in listOf(simple.findViewById<WebView>(R.id.webView), drawer.findViewById(R.id.webView))) {
            failHostLookup(web, mainFrame = false)
            // A failed sub-resource leaves nothing loaded as data.
            assertEquals(null, shadowOf(web).lastLoadDataWithBaseURL)
            failHostLookup(web, mainFrame = true)
            // A failed main frame loads an error page as data, and its text holds the "Bağlantı
            // Koptu" message.
            assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Bağlantı Koptu"))
        }
    }
}
