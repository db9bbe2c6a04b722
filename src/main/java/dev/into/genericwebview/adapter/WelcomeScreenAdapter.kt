/*
 * Shows a list of WelcomeButton entries, each inflated from welcome_button into a WBHolder. Before
 * each bind the holder gets the single ButtonClickedListener passed to the constructor, so every
 * button shares that listener, whose callback receives a WelcomeButton.
 */
package dev.into.genericwebview.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dev.into.genericwebview.R
import dev.into.genericwebview.model.WelcomeButton
import dev.into.genericwebview.viewholder.WBHolder

class WelcomeScreenAdapter(
  val items: List<WelcomeButton>,
  val listener: ButtonClickedListener
) :
  RecyclerView.Adapter<WBHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WBHolder {
    val inflater = LayoutInflater.from(parent.context)
    return WBHolder(
      inflater,
      parent,
      R.layout.welcome_button
    )
  }

  override fun getItemCount() = items.size

  override fun onBindViewHolder(holder: WBHolder, position: Int) {
    holder.listener = listener
    holder.bind(items[position])
  }


  interface ButtonClickedListener {
    fun onButtonClicked(wb : WelcomeButton)
  }
}
