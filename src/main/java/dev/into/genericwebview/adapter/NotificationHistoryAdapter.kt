/*
 * Shows a mutable list of HistoryNotification items as cards, each inflated from notification_card
 * into a NotificationHolder. On every bind the holder receives the one LinkClickedListener passed
 * to the constructor, so link taps from any card reach the same open callback.
 */
package dev.into.genericwebview.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dev.into.genericwebview.R
import dev.into.genericwebview.model.HistoryNotification
import dev.into.genericwebview.viewholder.NotificationHolder

class NotificationHistoryAdapter(
  val items: MutableList<HistoryNotification>,
  val linkClickedListener: LinkClickedListener
) :
  RecyclerView.Adapter<NotificationHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHolder {
    val inflater = LayoutInflater.from(parent.context)
    return NotificationHolder(
      inflater,
      parent,
      R.layout.notification_card
    )
  }

  override fun getItemCount() = items.size

  override fun onBindViewHolder(holder: NotificationHolder, position: Int) {
    // Set on each bind rather than at creation, so a recycled holder always carries this adapter's
    // listener.
    holder.listener = linkClickedListener
    holder.bind(items[position])
  }

  interface LinkClickedListener {
    fun open(link: String?)
  }
}
