/*
 * Holds activity-scoped LiveData that fragments share: a page title, an external URL, a WebView
 * and the welcome buttons. Both functions read the same "betnis" welcome/buttons node.
 * preloadWelcomeButtons only warms Glide's disk cache with each button's icon, and
 * loadWelcomeButtons publishes the parsed list to welcomeButtons.
 */
package dev.into.genericwebview.fragment

import android.content.Context
import android.webkit.WebView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.database.FirebaseDatabase

import dev.into.genericwebview.fetchDataOnce
import dev.into.genericwebview.model.WelcomeButton

class SharedViewModel : ViewModel() {
    val pageTitle = MutableLiveData<String>()
    val externalUrl = MutableLiveData<String>()
    val sharedWebView = MutableLiveData<WebView>()
    /**
     * Starts as an empty list, so observers receive a non-null list before any fetch completes.
     */
    val welcomeButtons : MutableLiveData<List<WelcomeButton>> = MutableLiveData<List<WelcomeButton>>().apply { value = emptyList() }

    fun preloadWelcomeButtons(context: Context){
        FirebaseDatabase.getInstance().reference.child("betnis").child("welcome/buttons").fetchDataOnce {
            it.children.forEach { child ->
                child.getValue(WelcomeButton::class.java)?.let{ wb ->
                    Glide.with(context).load(wb.icon).diskCacheStrategy(DiskCacheStrategy.DATA).preload()
                }
            }
        }
    }

    fun loadWelcomeButtons(){
        FirebaseDatabase.getInstance().reference.child("betnis").child("welcome/buttons").fetchDataOnce {
            // mapNotNull drops any child that does not convert to a WelcomeButton.
            welcomeButtons.value = it.children.mapNotNull { child -> child.getValue(WelcomeButton::class.java) }
        }
    }

}
