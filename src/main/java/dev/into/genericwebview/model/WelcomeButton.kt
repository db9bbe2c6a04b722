/*
 * Every field has a default, so Kotlin also generates a no-argument constructor.
 */
package dev.into.genericwebview.model

data class WelcomeButton(val url:String = "",val name:String = "",val icon:String="",val id:String = "", val active:Boolean = true)
