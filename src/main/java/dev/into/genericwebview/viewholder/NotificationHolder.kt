/*
 * Shows one row of a list of past notifications. The row layout comes from the given resource id.
 * bind fills the title and body and keeps the notification. A tap on the card then passes that
 * notification's link to the listener the adapter has set.
 */
package dev.into.genericwebview.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import dev.into.genericwebview.R
import dev.into.genericwebview.adapter.NotificationHistoryAdapter
import dev.into.genericwebview.model.HistoryNotification

class NotificationHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int) :
    RecyclerView.ViewHolder(inflater.inflate(res, parent, false)) {
    var listener: NotificationHistoryAdapter.LinkClickedListener? = null
    private val title = itemView.findViewById<TextView>(R.id.title)
    private val body = itemView.findViewById<TextView>(R.id.body)
    private val card = itemView.findViewById<CardView>(R.id.card)
    /**
     * Starts as an empty notification and is replaced on each bind, so the click handler reads
     * whichever item was bound last.
     */
    var mNotification: HistoryNotification = HistoryNotification()

    init {
        // The listener is read when the click happens, so it can be set after the holder is built.
        card.setOnClickListener {
            listener?.open(mNotification.link)
        }
    }

    fun bind(notification: HistoryNotification) {
        title.text = notification.title
        body.text = notification.body
        mNotification = notification
    }
}
