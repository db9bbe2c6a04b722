/*
 * Declares a ViewModel subclass that holds no state or behaviour.
 */
package dev.into.genericwebview.fragment

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {
}
