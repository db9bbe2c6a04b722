package dev.into.genericwebview.fragment

/**
 * Argument key that GwebView reads for the first URL to open.
 */
const val RECEIVED_URL = "receivedurl"
