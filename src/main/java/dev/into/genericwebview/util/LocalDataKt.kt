@file:JvmName("LocalDataKt")

package dev.into.genericwebview.util

const val WELCOME_BACKGROUND = "welcome/color"
const val WELCOME_TEXT_COLOR = "welcome/textColor"
const val WELCOME_SPLASH = "welcome/splash"
const val SHOW_NOTIFICATION_HISTORY = "nh"
const val BUTTONS = "buttons"
const val MENU_ID = "id"
const val MENU_URL = "url"
const val MENU_TEXT = "name"
const val SLOGAN = "slogan"
const val SUBTITLE = "subtitle"
const val SPLASH = "splash"
const val ARTIFICIAL_DELAY = "splashTime"
const val SITE_URL= "su"
private const val SHARED_PREF = "shared"
private const val FIRST_TIME = "firstime"
