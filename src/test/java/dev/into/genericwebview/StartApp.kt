/*
 * Runs as one Robolectric test with native graphics so that drawing the decor view gives real
 * pixels; open builds whatever activity an intent's component names and idles the looper after
 * setup, and the same helper takes first the launch intent and then whatever LandingActivity
 * started.
 */
package dev.into.genericwebview

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import com.google.android.material.navigation.NavigationView
import dev.into.genericwebview.activity.DrawerActivity
import dev.into.genericwebview.util.LocalData
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on this machine (README: mvn test -Pstart), not part of the test run: does what
 * Android does when the launcher icon is tapped, follows the activity that LandingActivity starts
 * after its splash, prints what it shows and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // An empty start.url property counts as unset, so only a non-empty one becomes the url
        // extra.
        System.getProperty("start.url")?.takeIf { it.isNotEmpty() }?.let { launch.putExtra("url", it) }
        val landing = open(launch)
        // Waits the splashTime saved in LocalData, or 750 ms when none was saved yet.
        idle(LocalData.with(app).read("splashTime", 750L))
        val next = shadowOf(landing).nextStartedActivity ?: error("LandingActivity opened nothing")
        val screen = open(next)

        println("Started: ${screen.javaClass.name}")
        // findViewById gives null when the shown screen has no webView, and then the note is
        // printed instead.
        val page = screen.findViewById<WebView>(R.id.webView)?.let { shadowOf(it).lastLoadedUrl }
        println("WebView URL: ${page ?: "none (welcome screen)"}")
        if (screen is DrawerActivity) {
            val menu = screen.findViewById<NavigationView>(R.id.nav_view).menu
            val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }.filter { it.isNotEmpty() }
            println("Drawer menu: ${titles.joinToString(" | ")}")
        }
        val root = screen.window.decorView
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: target/start.png")
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }
}
