/*
 * Splash screen that picks and starts the main screen. Each incoming intent goes through
 * handleIntent, which takes a "url" extra and marks a notification id, then gatherInfoAndLaunch
 * shows any stored splash image, reads the "betnis/info" node once, copies its settings into
 * LocalData and chooses SimpleActivity or DrawerActivity by plan. The chosen intent reaches
 * launchActivityAfterDelay, which starts it after the stored delay at most once per instance.
 * onCreate also builds the announcement channel, subscribes to two messaging topics and preloads
 * welcome buttons.
 */
package dev.into.genericwebview

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import dev.into.genericwebview.activity.DrawerActivity
import dev.into.genericwebview.activity.SimpleActivity
import dev.into.genericwebview.fragment.SharedViewModel
import dev.into.genericwebview.model.mark
import dev.into.genericwebview.service.CHANNEL_ANNOUNCEMENT
import dev.into.genericwebview.util.LocalData
import dev.into.genericwebview.util.ARTIFICIAL_DELAY
import dev.into.genericwebview.util.SHOW_NOTIFICATION_HISTORY
import dev.into.genericwebview.util.SITE_URL
import dev.into.genericwebview.util.SLOGAN
import dev.into.genericwebview.util.SPLASH
import dev.into.genericwebview.util.SUBTITLE
import dev.into.genericwebview.util.WELCOME_SPLASH

const val MENU_NONE = "none"
const val MENU_WELCOME = "welcome"
const val MENU_DRAWER = "drawer"
const val MENU_WELCOME_DRAWER = "welcomedrawer"

class LandingActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before handleIntent, because both the delay lookup and the data
     * callback use it.
     */
    lateinit var ld: LocalData
    /**
     * Becomes true on the first launch and never resets, so later intents for this instance still
     * refresh stored settings but open nothing.
     */
    var activityLaunched = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)
        ld = LocalData.with(this)
        handleIntent(intent)

        createAnnouncementNotificationChannel()
        FirebaseMessaging.getInstance().subscribeToTopic("betnis")
        FirebaseMessaging.getInstance().subscribeToTopic("betnisapk")

        //Preload welcome buttons
        val sharedViewModel = ViewModelProvider(this).get(SharedViewModel::class.java)
        sharedViewModel.preloadWelcomeButtons(applicationContext)
    }

    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
        super.onNewIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Stays empty when there is no intent or no extras, and an empty value means no "url"
        // extra is passed on.
        var extraURL = ""
        intent?.run {
            if (extras != null) {
                // When extras exist but carry no "url", the stored site address (or the fallback)
                // is used, so the next screen still receives a url.
                extraURL = extras!!.getString(
                    "url",
                    LocalData.with(this@LandingActivity).read(SITE_URL, "https://site.example")
                )
                // Only when an "id" extra exists; the result of mark is told opened only if it is
                // not null.
                extras!!.getString("id")?.run {
                    mark(this)?.opened()
                }
            }
        }

        gatherInfoAndLaunch(extraURL) {
            launchActivityAfterDelay(it)
        }
    }

    private fun launchActivityAfterDelay(intent: Intent) {
        if (activityLaunched) {
            return
        }
        // Default 750 ms; a successful data read stores the server delay with writeNow just before
        // completed runs, so that value is read here.
        val splashTime = ld.read(ARTIFICIAL_DELAY, 750L)
        // Set before posting, so a second call during the wait returns early instead of queuing
        // another start.
        activityLaunched = true
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(intent)
        }, splashTime)
    }

    private fun gatherInfoAndLaunch(withExtraUrl: String = "", completed: (Intent) -> Unit) {
        val mRef =
            FirebaseDatabase.getInstance().reference.child("betnis").child("info")
        // Keeps this node cached locally, so the single read can be answered offline from the last
        // copy.
        mRef.keepSynced(true)
        val valueEvent = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                // The read failed: the basic view opens on the stored settings.
                val launchIntent = Intent(this@LandingActivity, SimpleActivity::class.java)
                if (withExtraUrl.isNotEmpty())
                    launchIntent.putExtra("url", withExtraUrl)
                completed(launchIntent)
            }

            override fun onDataChange(snap: DataSnapshot) {
                // A missing plan counts as "basic"; only the exact string "premium" picks
                // DrawerActivity, so "Premium" still opens SimpleActivity.
                val planOfLocal = snap.child("plan").getValue(String::class.java) ?: "basic"
                val premium = planOfLocal == "premium"

                var launchIntent = Intent(this@LandingActivity, SimpleActivity::class.java)

                if (premium) {
                    launchIntent = Intent(this@LandingActivity, DrawerActivity::class.java)
                }

                // Written even when the child is missing, in which case null is handed to write.
                snap.child("url").getValue(String::class.java).run {
                    ld.write(SITE_URL, this)
                }

                if (withExtraUrl.isNotEmpty())
                    launchIntent.putExtra("url", withExtraUrl)

                snap.child(SLOGAN).getValue(String::class.java).run {
                    ld.write(SLOGAN, this)
                }

                // Kept in a local because it is both stored for later launches and loaded into the
                // splash view now.
                val splashImage = snap.child(SPLASH).getValue(String::class.java)
                ld.write(
                    SPLASH,
                    splashImage
                )
                snap.child(WELCOME_SPLASH).getValue(String::class.java).run {
                    ld.write(WELCOME_SPLASH, this)
                }
                // Any exception here is reported through addToConsole, so only debug builds log it
                // and the launch continues.
                try {
                    Glide.with(this@LandingActivity).load(
                        splashImage
                    ).into(this@LandingActivity.findViewById<ImageView>(R.id.splash))
                } catch (e: Exception) {
                    e.message?.run {
                        addToConsole()
                    }
                }

                // Falls back to 750 when the child is missing or cannot convert to a Long.
                var localSplashTimeValue = 750L
                try {
                    localSplashTimeValue =
                        snap.child(ARTIFICIAL_DELAY).getValue(Long::class.java) ?: 750L
                } catch (e: Exception) {

                }
                ld.writeNow(ARTIFICIAL_DELAY, localSplashTimeValue)

                var localSubtitleVisibility = false
                try {
                    localSubtitleVisibility =
                        snap.child(SUBTITLE).getValue(Boolean::class.java) ?: false
                } catch (e: Exception) {

                }
                ld.write(SUBTITLE, localSubtitleVisibility)


                var showNotificationsMenu = false
                try {
                    // The slash path reads the notification child nested under menu; a missing or
                    // non-boolean value hides the menu.
                    showNotificationsMenu =
                        snap.child("menu/notification").getValue(Boolean::class.java) ?: false
                } catch (e: Exception) {

                }
                ld.write(SHOW_NOTIFICATION_HISTORY, showNotificationsMenu)

                // Called once per data read, after every setting is stored, so the next screen
                // sees fresh values.
                completed(launchIntent)
            }

        }
        // With a stored splash, the data read starts only after Glide reports success or failure,
        // so the cached image shows first; with none stored the read starts at once.
        ld.read(SPLASH)?.run {
            Glide.with(this@LandingActivity).load(this).listener(object :
                RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean { //Resource load failed, instanciate data load
                    "Splash screen load resulted error".addToConsole()
                    mRef.addListenerForSingleValueEvent(valueEvent)
                    // Returning true marks the failure handled, so Glide does not pass it on to
                    // the view target.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    //Splash screen is loaded successfully, instanciate data load
                    "Splash screen load resource ready".addToConsole()
                    mRef.addListenerForSingleValueEvent(valueEvent)
                    // Returning false lets Glide put the loaded drawable into the splash view.
                    return false
                }

            }).into(this@LandingActivity.findViewById<ImageView>(R.id.splash))
        } ?: run {
            mRef.addListenerForSingleValueEvent(valueEvent)
        }

    }

    private fun createAnnouncementNotificationChannel() {
        // Channels exist only from Android 8.0; on older versions nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val mNotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val name: CharSequence = getString(R.string.nchannel_ann_notification_name)
        val description = getString(R.string.nchannel_ann_notification)
        val importance: Int = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(CHANNEL_ANNOUNCEMENT, name, importance)
        mChannel.description = description
        mChannel.enableLights(true)
        mChannel.setShowBadge(true) // for launchers.
        val attributesBuilder = AudioAttributes.Builder()
        attributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
        attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        // The sound URI is built from the package name and the raw resource id.
        mChannel.setSound(
            Uri.parse("android.resource://" + packageName + "/" + R.raw.announce_notification),
            attributesBuilder.build()
        )
        mChannel.enableVibration(true)
        // Durations in milliseconds alternating wait and vibrate: wait 400, vibrate 300, wait 200,
        // vibrate 400.
        mChannel.vibrationPattern =
            longArrayOf(400, 300, 200, 400)
        mNotificationManager.createNotificationChannel(mChannel)
    }


}
