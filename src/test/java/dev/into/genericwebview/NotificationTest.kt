/*
 * Robolectric tests of the history screen and of FcmService: history lists titled entries newest
 * first, shows one placeholder row when empty and opens an entry in DrawerActivity; a message from
 * /topics/betnis posts an announcement that opens LandingActivity and counts received and
 * dismissed, while /topics/betnisapk posts an update only for a newer vercode.
 */
package dev.into.genericwebview

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import dev.into.genericwebview.activity.DrawerActivity
import dev.into.genericwebview.activity.NotificationHistoryActivity
import dev.into.genericwebview.adapter.NotificationHistoryAdapter
import dev.into.genericwebview.service.FcmService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun history(): NotificationHistoryActivity {
        val activity = Robolectric.buildActivity(NotificationHistoryActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun titles(activity: NotificationHistoryActivity) =
        (activity.findViewById<RecyclerView>(R.id.rv).adapter as NotificationHistoryAdapter).items.map { it.title }

    private fun receive(topic: String, vararg data: Pair<String, String>): List<Notification> {
        val message = Bundle().apply {
            // The "from" key is the sender that RemoteMessage reports, which the service reads as
            // the topic.
            putString("from", topic)
            data.forEach { putString(it.first, it.second) }
        }
        Robolectric.setupService(FcmService::class.java).onMessageReceived(RemoteMessage(message))
        idle()
        // Gives every notification still posted, not only the new one, so a second call also
        // returns the first announcement.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    }

    /**
     * The saved intent of the content PendingIntent, which is what a tap would start.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun historyListsTitledEntriesNewestFirstAndOpensOne() {
        useDatabase("""{"betnis":{"notification":{
            "a":{"title":"Eski","body":"1","url":"https://site.test/a","date":1},
            "b":{"body":"başlıksız"},
            "c":{"title":"Yeni","body":"2","url":"https://site.test/c","date":2}}}}""")
        val activity = history()
        // b has no title and is dropped; c has the later date, so it comes first.
        assertEquals(listOf("Yeni", "Eski"), titles(activity))

        val list = activity.findViewById<RecyclerView>(R.id.rv)
        // Creating and binding row 0 directly gives a clickable row without laying the list out;
        // row 0 is Yeni, whose URL is expected below.
        val holder = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(holder, 0)
        holder.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DrawerActivity::class.java.name, started.component?.className)
        assertEquals("https://site.test/c", started.getStringExtra("url"))
    }

    @Test
    fun emptyHistoryShowsThePlaceholderRow() {
        useDatabase("""{"betnis":{}}""")
        // Even with no entries the adapter holds one row, carrying the empty-history title.
        assertEquals(listOf(app.getString(R.string.notificaiton_history_empty_title)), titles(history()))
    }

    @Test
    fun announcementOpensLandingActivityAndCountsReceived() {
        val db = useDatabase("""{"betnis":{"notification":{"n7":{"title":"Duyuru"}}}}""")
        val posted = receive("/topics/betnis", "title" to "Duyuru", "body" to "Metin", "url" to "https://site.test/n7", "id" to "n7")
        assertEquals(1, posted.size)
        assertEquals("Duyuru", posted[0].extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Metin", posted[0].extras.getString(Notification.EXTRA_TEXT))
        val opens = posted[0].opens()
        assertEquals(LandingActivity::class.java.name, opens.component?.className)
        assertEquals("https://site.test/n7", opens.getStringExtra("url"))
        assertEquals("n7", opens.getStringExtra("id"))
        // n7 has no received field, so its first count is 1.
        assertEquals(1L, db.at("betnis/notification/n7/received"))
    }

    @Test
    fun announcementWithoutBodyPostsNothing() {
        useDatabase("{}")
        assertEquals(0, receive("/topics/betnis", "title" to "Duyuru", "id" to "n8").size)
    }

    @Test
    fun dismissingAnAnnouncementCountsDismissedForItsOwnId() {
        val db = useDatabase("{}")
        // Two announcements are posted so the test can show that each delete intent carries its
        // own id rather than the last one.
        receive("/topics/betnis", "title" to "Eski", "body" to "Metin", "id" to "n9")
        val posted = receive("/topics/betnis", "title" to "Yeni", "body" to "Metin", "id" to "n10")
        // Sending the delete intent stands for the user dismissing that notification; idle lets
        // the database update run.
        posted.first { it.extras.getString(Notification.EXTRA_TITLE) == "Eski" }.deleteIntent.send()
        idle()
        assertEquals(1L, db.at("betnis/notification/n9/dismissed"))
        assertEquals(null, db.at("betnis/notification/n10/dismissed"))
    }

    @Test
    fun newerVersionPostsAnUpdateThatOpensTheApk() {
        useDatabase("{}")
        // vercode 1 is not taken as newer and posts nothing, while 2 is.
        assertEquals(0, receive("/topics/betnisapk", "vercode" to "1", "url" to "https://site.test/app.apk").size)
        val posted = receive("/topics/betnisapk", "vercode" to "2", "url" to "https://site.test/app.apk")
        assertEquals(1, posted.size)
        assertEquals(Intent.ACTION_VIEW, posted[0].opens().action)
        assertEquals("https://site.test/app.apk", posted[0].opens().dataString)
    }
}
