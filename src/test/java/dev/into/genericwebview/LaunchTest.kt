/*
 * Robolectric tests of the start path: LandingActivity, given database info, picks SimpleActivity
 * or DrawerActivity after its splash time, stores site values, forwards the intent's URL and
 * counts an opened notification; Browsable passes a link's URL on to LandingActivity.
 */
package dev.into.genericwebview

import android.content.Intent
import android.net.Uri
import dev.into.genericwebview.activity.DrawerActivity
import dev.into.genericwebview.activity.SimpleActivity
import dev.into.genericwebview.util.LocalData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent? = null): Intent {
        val landing = Robolectric.buildActivity(LandingActivity::class.java, intent).setup().get()
        idle()
        // Nothing may start while the splash runs; the tests set splashTime to 300, so idling 300
        // ms more lets it end.
        assertEquals("no activity before the splash time", null, shadowOf(landing).peekNextStartedActivity())
        idle(300)
        return shadowOf(landing).nextStartedActivity
    }

    @Test
    fun basicPlanOpensSimpleActivityAndStoresTheSite() {
        useDatabase("""{"betnis":{"info":{"plan":"basic","url":"https://site.test/","slogan":"Hi","splashTime":300}}}""")
        val started = launch()
        assertEquals(SimpleActivity::class.java.name, started.component?.className)
        assertEquals("https://site.test/", LocalData.with(app).read("su"))
        assertEquals("Hi", LocalData.with(app).read("slogan"))
    }

    @Test
    fun premiumPlanOpensDrawerActivityWithTheUrlAndCountsTheOpenedNotification() {
        val db = useDatabase("""{"betnis":{"info":{"plan":"premium","url":"https://site.test/","splashTime":300},
            "notification":{"n1":{"title":"T","opened":2}}}}""")
        val intent = Intent(app, LandingActivity::class.java).putExtra("url", "https://site.test/news").putExtra("id", "n1")
        val started = launch(intent)
        assertEquals(DrawerActivity::class.java.name, started.component?.className)
        assertEquals("https://site.test/news", started.getStringExtra("url"))
        // The file starts it at 2, so one opening makes 3.
        assertEquals(3L, db.at("betnis/notification/n1/opened"))
    }

    @Test
    fun unreadableInfoStillLeavesTheSplashForTheBasicView() {
        // Unparsable JSON makes the database read fail, yet the landing screen still moves on to
        // SimpleActivity.
        useDatabase("{")
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // With no readable info the wait is 750 ms, the same default StartApp uses for splashTime.
        idle(750)
        assertEquals(SimpleActivity::class.java.name, shadowOf(landing).nextStartedActivity?.component?.className)
    }

    @Test
    fun deepLinkHandsItsUrlToLandingActivity() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://site.test/deep?x=1"))
        // The link is handed on during setup itself, with no looper idling before the start is
        // checked.
        val browsable = Robolectric.buildActivity(Browsable::class.java, link).setup().get()
        val started = shadowOf(browsable).nextStartedActivity
        assertEquals(LandingActivity::class.java.name, started.component?.className)
        assertEquals("https://site.test/deep?x=1", started.getStringExtra("url"))
    }
}
