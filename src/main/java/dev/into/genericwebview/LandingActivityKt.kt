package dev.into.genericwebview

const val MENU_NONE = "none"
const val MENU_WELCOME = "welcome"
const val MENU_DRAWER = "drawer"
const val MENU_WELCOME_DRAWER = "welcomedrawer"
