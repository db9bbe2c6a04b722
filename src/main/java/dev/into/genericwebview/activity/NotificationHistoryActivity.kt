/*
 * Loads the child records of the "betnis/notification" node of Firebase Realtime Database once and
 * shows them in a RecyclerView, in reverse of the order the snapshot lists them. The adapter is
 * attached only inside the fetch callback, so the list stays blank until data arrives. Tapping a
 * link in a row comes back through open, which starts DrawerActivity with that link as the "url"
 * extra.
 */
package dev.into.genericwebview.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import dev.into.genericwebview.R
import dev.into.genericwebview.adapter.NotificationHistoryAdapter
import dev.into.genericwebview.fetchDataOnce
import dev.into.genericwebview.model.HistoryNotification

class NotificationHistoryActivity : AppCompatActivity(), NotificationHistoryAdapter.LinkClickedListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_history)

        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(this)
        title = getString(R.string.notification_history_title)

        getNotifications()
    }

    override fun open(link: String?) {
        // A null link does nothing, so rows without a link do not open anything.
        link ?: return
        startActivity(Intent(this, DrawerActivity::class.java).also { it.putExtra("url", link) })
    }

    private fun getNotifications() {
        val notifs = ArrayList<HistoryNotification>()
        val db = FirebaseDatabase.getInstance().reference.child("betnis").child("notification")
        Log.d("NFhistory", db.ref.toString())

        db.fetchDataOnce {
            Log.d("NFhistory", it.childrenCount.toString())
            for (nf in it.children) {
                val notif = HistoryNotification.from(nf)
                // Children that HistoryNotification.from returns null for are skipped rather than
                // shown.
                if (null != notif) notifs.add(notif)
            }
            // When no child converts, a single placeholder entry built from string resources is
            // shown instead of an empty list.
            if (notifs.isEmpty()) notifs.add(HistoryNotification(getString(R.string.notificaiton_history_empty_title), getString(R.string.notificaiton_history_empty_body)))
            // asReversed gives a reversed view of notifs, so snapshot children a, b, c are listed
            // as c, b, a.
            findViewById<RecyclerView>(R.id.rv).adapter = NotificationHistoryAdapter(notifs.asReversed(), this)
        }
    }
}
