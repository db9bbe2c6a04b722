/*
 * Hosts a web-view app inside a navigation drawer whose menu, slogan and countdown footer come
 * from a remote Firebase tree and local settings. On creation it wires the toolbar and drawer,
 * shows the home destination, handles the launch intent and observes a shared view model. URLs
 * from the drawer, intents and the footer all go through launchUrl, which holds the last request
 * until the view model delivers the WebView. Connectivity broadcasts are received only between
 * onStart and onStop, and the countdown timer runs only between onResume and onPause. Back presses
 * follow a fixed priority chain that ends in a double-press-to-exit check.
 */
package dev.into.genericwebview.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.widget.TextViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.findNavController

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import dev.into.genericwebview.R
import dev.into.genericwebview.addToConsole
import dev.into.genericwebview.isInternetAvailable
import dev.into.genericwebview.fragment.SharedViewModel
import dev.into.genericwebview.model.GWebCountDown
import dev.into.genericwebview.util.LocalData
import dev.into.genericwebview.util.MENU_TEXT
import dev.into.genericwebview.util.MENU_URL
import dev.into.genericwebview.util.SHOW_NOTIFICATION_HISTORY
import dev.into.genericwebview.util.SITE_URL
import dev.into.genericwebview.util.SLOGAN
import dev.into.genericwebview.util.SUBTITLE

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.Timer
import java.util.TimerTask

import javax.net.ssl.SSLContext

/**
 * Activity that owns the drawer and routes every URL request into the single shared WebView.
 */
class DrawerActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Root reference of the Firebase database, set in onCreate before any child path is read.
     */
    lateinit var db: DatabaseReference
    /**
     * Local settings store; also keeps each drawer item's link keyed by its menu id so a tap can
     * look it up later.
     */
    lateinit var ld: LocalData
    private lateinit var navController: NavController
    /**
     * Set from elsewhere in the package when a new window opens; the next back press consumes it
     * by restarting this activity.
     */
    internal var newWindowCreated = false
    private lateinit var sharedViewModel: SharedViewModel
    /**
     * Stays null until the view model first emits a WebView, so callers must handle the
     * not-yet-ready case.
     */
    private var sharedWebView: WebView? = null
    /**
     * Countdown ticker; replaced on each resume because a cancelled Timer cannot be scheduled
     * again.
     */
    var timer: Timer = Timer()
    /**
     * Id of the notification-history drawer item, recomputed in loadMenus as one past the last
     * remote item.
     */
    private var notificationHistoryMenuId: Int = 126
    /**
     * URL requested before the WebView existed; an empty string means load the site URL instead.
     */
    private var postponedUrl: String = ""
    /**
     * Reset to true in onStart so the first connectivity callback after registering is skipped and
     * does not reload the page.
     */
    var ignoreFirstCheck = true
    /**
     * Waits 500 ms on the progress bar's message queue, then reloads the current intent when
     * online or shows a warning toast when offline.
     */
    internal var connectivityCheck = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            findViewById<ProgressBar>(R.id.progressBar)
                .postDelayed(object: Runnable {
                override fun run() {
                    if (ignoreFirstCheck) {
                        ignoreFirstCheck = false
                        return
                    }
                    try {
                        if (this@DrawerActivity.isInternetAvailable) {
                            handleIntent(this@DrawerActivity.intent)
                        } else {
                            Toast.makeText(context, getString(R.string.toast_internet_warning), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, 500)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        db = FirebaseDatabase.getInstance().reference
        ld = LocalData(this)
        val toggle = ActionBarDrawerToggle(
            this, findViewById(R.id.drawerLayout), toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(toggle)
        toggle.syncState()

        navController = findNavController(R.id.nav_host_fragment)
        // Home is pushed at once so the start screen shows even before any intent is handled.
        navController.navigate(R.id.gweb_home)
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        findViewById<ProgressBar>(R.id.progressBar).max = 100

        // Runs before setupObservers, so sharedWebView is still null here and the requested URL
        // ends up in postponedUrl.
        handleIntent(intent)

        setupObservers()

        loadMenus()
    }

    private fun setupObservers() {
        // The model is scoped to this activity, so fragments that get it the same way share these
        // LiveData values.
        sharedViewModel = ViewModelProvider(this).get(SharedViewModel::class.java)
        sharedViewModel.loadWelcomeButtons()

        externalUrlObserver()
        toolbarTitleObserver()
        // Each new WebView loads the postponed URL, or the site URL when nothing was postponed.
        sharedViewModel.sharedWebView.observe(this, Observer<WebView> {
            sharedWebView = it

            if (postponedUrl.isNotEmpty()) {
                launchUrl(postponedUrl)
            } else {
                launchUrl()
            }
        })

        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            findViewById<Toolbar>(R.id.toolbar).visibility = if (destination.id != R.id.gweb_home) View.VISIBLE else View.GONE
            findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE

            // Fragments can pass a "navtitle" argument; without one the toolbar falls back to the
            // app name.
            val navTitle = arguments?.getString("navtitle")
            if (navTitle != null) {
                findViewById<Toolbar>(R.id.toolbar).title = navTitle
            } else {
                findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.app_name)
            }
        }

    }

    private fun externalUrlObserver() {
        // Null values are ignored; each non-null string opens in an external app.
        sharedViewModel.externalUrl.observe(this, Observer<String> {
            if (it != null) {
                launchExternalUrl(it)

            }
        })
    }

    private fun toolbarTitleObserver() {
        // Read once here, so a later change to the site URL does not affect the comparison below.
        val baseUrl = LocalData.with(this).read(SITE_URL, "https://web.example")
        // Page titles drive the toolbar only when the subtitle setting is on; a title equal to the
        // site URL clears the toolbar text.
        if (ld.read(SUBTITLE, false)) {
            sharedViewModel.pageTitle.observe(this, Observer<String> {
                findViewById<Toolbar>(R.id.toolbar).setTitle(if (it != baseUrl) it else "")
            })
        }
    }

    /**
     * Reads betnis/info/footer once and hands a GWebCountDown to the callback on the main thread;
     * on a cancelled read the callback never runs.
     */
    private fun loadCountdown(loaded: (GWebCountDown) -> Unit) {
        db
                .child("betnis")
                .child("info")
                .child("footer")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snap: DataSnapshot) {
                        val title = snap.child("title").getValue(String::class.java) ?: ""
                        // A missing expiry defaults to the current time.
                        val expireDate = snap.child("expireDate").getValue(Long::class.java) ?: System.currentTimeMillis()
                        val bg = snap.child("image").getValue(String::class.java) ?: ""
                        val active = snap.child("active").getValue(Boolean::class.java) ?: false
                        val url = snap.child("url").getValue(String::class.java) ?: ""

                        val cd = GWebCountDown(title, expireDate, bg, url, active)
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                loaded(cd)
                            }
                        })
                    }

                    override fun onCancelled(error: DatabaseError) {

                    }
                })
    }

    /**
     * Fills the drawer from betnis/menu; the header slogan is set only when one is stored locally.
     */
    private fun loadMenus() {
        title = getString(R.string.app_name)
        val appSlogan = findViewById<NavigationView>(R.id.nav_view)
            .getHeaderView(0)
            .findViewById<TextView>(R.id.appSlogan)
        LocalData.with(this).read(SLOGAN)?.let {
            appSlogan.text = it
        }

        db
                .child("betnis")
                .child("menu").apply {
                    // Keeps this path synced locally so the single-value read can answer from the
                    // synced copy.
                    keepSynced(true)
                }
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snap: DataSnapshot) {
                        // With no remote items the toolbar gets a back arrow that pops the stack
                        // and returns home, and is then hidden.
                        if (snap.childrenCount == 0L) {
                            val arrowBack = AppCompatDrawableManager.get().getDrawable(this@DrawerActivity, R.drawable.ic_arrow_back_24dp)
                            findViewById<Toolbar>(R.id.toolbar).navigationIcon = arrowBack
                            findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
                                override fun onClick(it: View) {
                                    navController.popBackStack()
                                    val navOptions = NavOptions.Builder()
                                            .setPopUpTo(navController.currentDestination?.id ?: R.id.gweb_home, false).build()
                                    navController.navigate(R.id.gweb_home, null, navOptions)
                                }
                            })
                            findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
                        }
                        var menuId = 0
                        val menu = findViewById<NavigationView>(R.id.nav_view).menu.apply {
                            // Clears earlier dynamic items in group 0 before adding, so repeated
                            // loads do not duplicate entries.
                            removeGroup(0)
                        }

                        snap.children.forEach {
                            // Ids start at 1 and follow snapshot order; with three children the
                            // ids are 1, 2, 3 and their sort orders 2, 3, 4.
                            menuId++
                            val name = it.child(MENU_TEXT).value as String
                            // Both text and url must be strings, because these non-null casts
                            // throw on a missing child.
                            val link = it.child(MENU_URL).value as String
                            ld.setMenu(menuId, name, link)
                            // 24 dp converted to pixels, the size the icon is requested at.
                            val dp = toPixel(24F)


                            val item = menu.add(0, menuId, menuId + 1, name)
                            val icon = it.child("icon").value as String?

                            if (icon == null) {
                                item.setIcon(R.drawable.ic_forward_black_24dp)
                            } else {
                                // A remote icon replaces the forward-arrow placeholder once Glide
                                // has loaded it.
                                try {
                                    Glide.with(this@DrawerActivity)
                                        .load(icon)
                                        .override(dp, dp)
                                        .placeholder(R.drawable.ic_forward_black_24dp)
                                        .into(object : CustomTarget<Drawable>() {
                                            override fun onLoadCleared(placeholder: Drawable?) { }
                                            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                                item.icon = resource
                                            }
                                        })
                                } catch (e: Exception) { }
                            }
                        }

                        // With three remote items this makes the history id 4, one past the last
                        // remote item, and it shares sort order 4 with item 3.
                        menuId++
                        notificationHistoryMenuId = menuId
                        if (ld.read(SHOW_NOTIFICATION_HISTORY, false)) {
                            menu.add(0, menuId, menuId, getString(R.string.notification_history_title))
                                .setIcon(R.drawable.ic_notifications_none_black_24dp)
                        }

                        // blank, unselectable padding items at the end of the drawer menu
                        for ( i in 0 until 3 ) {
                            // Id 127 is the marker that onNavigationItemSelected turns down, so
                            // these rows never select.
                            menu.add(0, 127, 127, "")
                        }
                    }

                    override fun onCancelled(error: DatabaseError) { }
                })
    }

    private fun launchExternalUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starts the viewer in a new task, since the intent leaves this app.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * True for two seconds after the first back press that would leave the app.
     */
    private var backPressedOnce = false

    /**
     * Order of checks: an inline data page, an open drawer, a flagged new window, no network,
     * WebView history, and finally double-press-to-exit.
     */
    override fun onBackPressed() {
        var doubleBackStyleUrl = false
        sharedWebView?.let {
            // A title that contains the base64 data-URL prefix means an inline HTML page is
            // showing; back then skips WebView history.
            doubleBackStyleUrl = it.title?.contains("data:text/html;charset=utf-8;base64", false) ?: false
        }

        if (doubleBackStyleUrl) {
            defaultBackPress()
        } else if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        } else if (newWindowCreated) {
            newWindowCreated = false
            // Restarts this activity on top of a cleared stack and finishes the current one.
            val intent = Intent(this, DrawerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        } else if (!isInternetAvailable) {
            super.onBackPressed()
        } else if (sharedWebView?.canGoBack() == true) {
            sharedWebView?.goBack()
        } else {
            defaultBackPress()
        }
    }

    /**
     * Loads url, or the stored site URL when url is null, once a WebView exists; before that the
     * request is kept in postponedUrl.
     */
    fun launchUrl(url: String? = null) {
        "launching url ${url}".addToConsole()
        val su = LocalData.with(this).read(SITE_URL, "https://web.example")
        val lUrl: String = url ?: su

        try {
            if (sharedWebView != null) {
                sharedWebView?.loadUrl(lUrl)
            } else {
                postponedUrl = url ?: ""
            }
        } catch (e: Exception) {
            // If loading throws, it retries with the site URL.
            launchUrl(su)
        }
    }

    private fun defaultBackPress() {
        val navHostFragment: Fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        val childFragmentManager = navHostFragment.childFragmentManager
        // Fragment back-stack entries are popped normally; only at the root does the two-second
        // double-press rule apply.
        if (childFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else if (backPressedOnce) {
            super.onBackPressed()
        } else {
            backPressedOnce = true
            Toast.makeText(this, R.string.toast_warn_backpress, Toast.LENGTH_SHORT).show()
            // Clears the flag after 2000 ms, so the second press must come within that window to
            // exit.
            Handler().postDelayed(object: Runnable {
                override fun run() {
                    backPressedOnce = false
                }
            }, 2000)
        }
    }

    /**
     * Returns true without inflating anything, so the toolbar shows no options items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Padding rows return false and stay unselected; the history item opens its own activity; any
     * other id loads the link stored for it.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val menuId = item.itemId

        if (item.itemId == 127) {
            return false
        } else if (item.itemId == notificationHistoryMenuId) {
            startActivity(Intent(this, NotificationHistoryActivity::class.java))
            return true
        }
        val link = ld.getMenuLink(menuId)
        launchUrl(link)
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        return true
    }

    override fun onStart() {
        ignoreFirstCheck = true
        try {
            // Paired with the unregister in onStop; failures are logged and do not stop startup.
            registerReceiver(connectivityCheck, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        } catch (e: Exception) { e.printStackTrace() }
        
        super.onStart()
    }

    override fun onStop() {
        try {
            unregisterReceiver(connectivityCheck)
        } catch (e: Exception) { e.printStackTrace() }
        
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        // Handled before super, so a URL in a new intent loads right away.
        handleIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onResume() {
        // Reads the footer data again on every resume; the callback runs later on the main thread.
        loadCountdown { cd ->
            val footer = findViewById<NavigationView>(R.id.nav_view).findViewById<View>(R.id.footerCountdown)
            footer.visibility = View.VISIBLE
            val counter = findViewById<NavigationView>(R.id.nav_view).findViewById<TextView>(R.id.counter)

            val counterTitle = findViewById<NavigationView>(R.id.nav_view).findViewById<TextView>(R.id.counterTitle)
            val counterIcon = findViewById<NavigationView>(R.id.nav_view).findViewById<View>(R.id.imageView)
            val bg = findViewById<NavigationView>(R.id.nav_view).findViewById<ImageView>(R.id.bg)
            if (bg != null) {
                Glide.with(this@DrawerActivity)
                    .load(cd.image)
                    .into(bg)
            }

            // The footer is clickable only when the data has a non-empty URL; a tap loads it and
            // closes the drawer.
            if (cd.url.isNotEmpty()) {
                footer.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View) {
                        launchUrl(cd.url)
                        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
                    }
                })
            }

            // Expired or inactive data leaves the footer visible but never shows the counter views
            // or starts a timer.
            if (cd.isExpired() || !cd.active) {
                return@loadCountdown
            }

            counter?.visibility = View.VISIBLE
            counterTitle?.visibility = View.VISIBLE
            counterIcon?.visibility = View.VISIBLE

            counterTitle?.let {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, 10, 22, 1, TypedValue.COMPLEX_UNIT_DIP)
            }
            counterTitle?.text = cd.title
            // A cancelled Timer cannot be rescheduled, so each resume needs a new instance after
            // onPause cancels the old one. An earlier resume's timer is cancelled first, and none
            // starts when the data arrives after onPause.
            timer.cancel()
            // If the data arrives after onPause the old timer stays cancelled and no new one
            // starts.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@loadCountdown
            timer = Timer()
            // First tick after 2000 ms and then one each second; each tick posts the text update
            // to the counter view's UI thread.
            timer.scheduleAtFixedRate(object: TimerTask() {
                override fun run() {
                    counter?.let {
                        it.post(object : Runnable {
                            override fun run() {
                                it.text = cd.countdownString(this@DrawerActivity)
                            }
                        })
                    }
                }
            }, 2000, 1000)
        }
        super.onResume()
    }

    override fun onPause() {
        // Stops the ticks; onResume makes a new timer.
        timer.cancel()
        timer.purge()
        super.onPause()
    }

    /**
     * An intent with extras always opens the web view destination; a "url" extra is used only when
     * it is http or https, otherwise the site URL loads.
     */
    internal fun handleIntent(intent: Intent?) {
        if (intent != null && intent.extras != null) {
            val url = intent.extras?.getString("url")?.takeIf { isWebUrl(it) }

            if (navController.currentDestination?.id != R.id.gwebView) {
                navController.navigate(R.id.gwebView)
            }
            launchUrl(url)
        } else {
            launchUrl()
        }
    }

    private fun isWebUrl(url: String): Boolean {
        // A URL without a scheme, such as a bare path, is rejected.
        val scheme = Uri.parse(url).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    protected fun runSSLFix() {
        val sslContext = SSLContext.getInstance("TLSv1.2")
        sslContext.init(null, null, null)
        sslContext.createSSLEngine()
    }

    /**
     * Density-scaled conversion, truncated; 24 dp at density 2.0 gives 48 px, and at 1.5 gives 36.
     */
    fun toPixel(dp: Float): Int {
        val metrics = this.resources.displayMetrics
        val fixedPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)

        return fixedPixel.toInt()
    }

}
