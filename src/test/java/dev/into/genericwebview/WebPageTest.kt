package dev.into.genericwebview

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.navigation.findNavController
import dev.into.genericwebview.activity.DrawerActivity
import dev.into.genericwebview.activity.SimpleActivity
import dev.into.genericwebview.util.LocalData
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
        assertEquals("https://site.test/", page.lastAdditionalHttpHeaders["Referer"])
    }
}
