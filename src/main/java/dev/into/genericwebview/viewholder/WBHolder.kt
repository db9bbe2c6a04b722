/*
 * Shows one welcome-screen button in a list. The constructor inflates the row. bind stores the
 * WelcomeButton, loads its icon with Glide, sets its name and, if one is stored, applies a text
 * color. A tap on the card hands the stored button to the listener the adapter has set.
 */
package dev.into.genericwebview.viewholder

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import dev.into.genericwebview.R
import dev.into.genericwebview.adapter.WelcomeScreenAdapter
import dev.into.genericwebview.model.WelcomeButton
import dev.into.genericwebview.util.LocalData
import dev.into.genericwebview.util.WELCOME_TEXT_COLOR

class WBHolder(inflater: LayoutInflater, parent: ViewGroup, res: Int) : RecyclerView.ViewHolder(inflater.inflate(res, parent, false)) {
    var listener: WelcomeScreenAdapter.ButtonClickedListener? = null
    private val wbName = itemView.findViewById<TextView>(R.id.wbName)
    private val wbIcon = itemView.findViewById<ImageButton>(R.id.wbIcon)
    private val context: Context = itemView.context
    private val wbCard = itemView.findViewById<CardView>(R.id.wbCard)
    /**
     * Lazy, so LocalData is built only on the first bind, from the row view's context.
     */
    private val localData by lazy { LocalData(itemView.context) }

    var welcomeButton: WelcomeButton = WelcomeButton()

    init {
        wbCard.setOnClickListener {
            listener?.onButtonClicked(welcomeButton)
        }
        // Returning false leaves the long press unconsumed.
        wbCard.setOnLongClickListener { false }
    }

    fun bind(wb: WelcomeButton) {
        welcomeButton = wb
        Glide.with(context)
            .load(wb.icon)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(wbIcon)
        wbName.text = wb.name
        // The color is changed only when a value is stored. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        localData.read(WELCOME_TEXT_COLOR)?.let { color ->
            wbName.setTextColor(Color.parseColor(color))
        }
    }
}
