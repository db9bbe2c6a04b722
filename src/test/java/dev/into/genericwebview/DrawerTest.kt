/*
 * Robolectric tests of DrawerActivity over a JSON database written per test: one covers the drawer
 * menu, the start URL from the intent, a menu click, and the footer countdown with its click; the
 * other covers the welcome screen's colour, image view and buttons. Each test first stores su and
 * nh through LocalData, and drawer() builds the activity and runs the main looper.
 */
package dev.into.genericwebview

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import dev.into.genericwebview.activity.DrawerActivity
import dev.into.genericwebview.util.LocalData
import dev.into.genericwebview.util.TopCropImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DrawerTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun storeSettings() {
        LocalData.with(app).apply {
            write("su", "https://site.test/")
            write("nh", true)
        }
    }

    private fun drawer(intent: Intent? = null): DrawerActivity {
        val activity = Robolectric.buildActivity(DrawerActivity::class.java, intent).setup().get()
        // The database answers are posted to the main looper, so without this the activity would
        // not yet hold its menu or welcome data.
        idle()
        return activity
    }

    @Test
    fun drawerMenuFooterAndIntentUrl() {
        // One day ahead in milliseconds, so after the first tick the countdown reads 0 days, 23
        // hours and 59 minutes.
        val expires = System.currentTimeMillis() + 86_400_000
        useDatabase("""{"betnis":{"menu":{"m1":{"name":"Ana","url":"https://site.test/a"},"m2":{"name":"Spor","url":"https://site.test/s"}},
            "info":{"footer":{"title":"Son gün","expireDate":$expires,"active":true,"url":"https://site.test/f"}}}}""")
        val activity = drawer(Intent(app, DrawerActivity::class.java).putExtra("url", "https://site.test/start"))
        val page = { shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl }
        assertEquals(R.id.gwebView, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertEquals("https://site.test/start", page())

        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }.filter { it.isNotEmpty() }
        // Untitled items are dropped first, so the expected list is the two database entries in
        // file order, then the history entry.
        assertEquals(listOf("Ana", "Spor", app.getString(R.string.notification_history_title)), titles)
        // Index 1 is Spor, so its URL should be loaded next.
        activity.onNavigationItemSelected(menu.getItem(1))
        assertEquals("https://site.test/s", page())

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.footerCountdown).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.counter).visibility)
        assertEquals("Son gün", activity.findViewById<TextView>(R.id.counterTitle).text.toString())
        val counter = activity.findViewById<TextView>(R.id.counter)
        val deadline = System.currentTimeMillis() + 5000 // the first tick comes after two seconds
        // Polls the real clock, running the looper every 100 ms for up to five seconds, until the
        // countdown writes its first text.
        while (counter.text.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            idle()
        }
        // About two seconds of the one day have passed, so the days, hours and minutes read 0, 23
        // and 59.
        assertTrue(counter.text.startsWith("0 gün 23 saat 59 dakika"))
        activity.findViewById<View>(R.id.footerCountdown).performClick()
        assertEquals("https://site.test/f", page())
    }

    @Test
    fun welcomeButtonOpensItsPageWithItsNameAsTitle() {
        useDatabase("""{"betnis":{"welcome":{"color":"#102030","buttons":{
            "b1":{"name":"Giriş","url":"https://site.test/login","icon":""},
            "b2":{"name":"Kayıt","url":"https://site.test/signup","icon":""}}}}}""")
        val activity = drawer()
        assertTrue(activity.findViewById<View>(R.id.background) is TopCropImageView)
        assertEquals(Color.parseColor("#102030"), (activity.findViewById<View>(R.id.frame).background as ColorDrawable).color)
        val buttons = activity.findViewById<RecyclerView>(R.id.buttonList)
        assertEquals(2, buttons.adapter?.itemCount)
        // findViewHolderForAdapterPosition finds only rows that were laid out, so the list is
        // measured and laid out by hand first.
        buttons.measure(0, 0)
        buttons.layout(0, 0, 400, 400)
        // Position 1 is Kayıt, whose URL and name the asserts below expect.
        buttons.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals(R.id.gwebView, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertEquals("https://site.test/signup", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("Kayıt", activity.findViewById<Toolbar>(R.id.toolbar).title)
    }
}
