/*
 * Shows the welcome screen: a splash image loaded with Glide from a locally stored source, a
 * button list and a background colour for the frame. The button list comes from the
 * activity-scoped SharedViewModel, so it is redrawn whenever welcomeButtons changes. The stored
 * background colour is applied at once, then replaced by the fetched value, which is also saved.
 * The fetched text colour is only saved here. Tapping a button navigates to the web view
 * destination with the button's URL and name.
 */
package dev.into.genericwebview.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import dev.into.genericwebview.R
import dev.into.genericwebview.fetchDataOnce
import dev.into.genericwebview.ref
import dev.into.genericwebview.adapter.WelcomeScreenAdapter
import dev.into.genericwebview.model.WelcomeButton
import dev.into.genericwebview.util.LocalData
import dev.into.genericwebview.util.TopCropImageView
import dev.into.genericwebview.util.WELCOME_BACKGROUND
import dev.into.genericwebview.util.WELCOME_SPLASH
import dev.into.genericwebview.util.WELCOME_TEXT_COLOR

class Home : Fragment(), WelcomeScreenAdapter.ButtonClickedListener {
    private val sharedViewModel: SharedViewModel by activityViewModels()
    /**
     * Assigned in onAttach, which runs before onViewCreated, so it is already set when localData
     * is first used.
     */
    private lateinit var attachedContext: Context
    /**
     * Lazy so that LocalData is built only after onAttach; using it earlier would read
     * attachedContext before it is set and throw.
     */
    private val localData: LocalData by lazy { LocalData(attachedContext) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The placeholder shows until the stored splash source has loaded.
        Glide.with(attachedContext)
            .load(localData.read(WELCOME_SPLASH))
            .placeholder(R.mipmap.ic_nav)
            .into(view.findViewById<TopCropImageView>(R.id.background))

        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed. Each new list
        // replaces the whole adapter, and the first value is the view model's initial empty list.
        sharedViewModel.welcomeButtons.observe(viewLifecycleOwner, Observer { buttons ->
            val buttonList = requireView().findViewById<RecyclerView>(R.id.buttonList)
            buttonList.adapter = WelcomeScreenAdapter(buttons, this)
        })

        // The stored colour is applied at once so the frame is coloured before the fetch returns;
        // a string Color.parseColor cannot parse throws here.
        localData.read(WELCOME_BACKGROUND)?.let {
            view.findViewById<ConstraintLayout>(R.id.frame).setBackgroundColor(Color.parseColor(it))
        }
        // The fetched value is written to local storage even when it is null, and a non-null value
        // overrides the colour applied above.
        WELCOME_BACKGROUND.ref.fetchDataOnce {
            val data = it.getValue(String::class.java)
            localData.write(WELCOME_BACKGROUND, data)
            data?.let { color ->
                view.findViewById<ConstraintLayout>(R.id.frame).setBackgroundColor(Color.parseColor(color))
            }
        }
        // The text colour is stored for later use and is not applied on this screen.
        WELCOME_TEXT_COLOR.ref.fetchDataOnce {
            val data = it.getValue(String::class.java)
            localData.write(WELCOME_TEXT_COLOR, data)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    override fun onButtonClicked(wb: WelcomeButton) {
        // The URL goes under RECEIVED_URL and the button name under "navtitle" in the navigation
        // arguments.
        findNavController().navigate(R.id.gwebView, Bundle().apply {
            putString(RECEIVED_URL, wb.url)
            putString("navtitle", wb.name)
        })
    }
}
