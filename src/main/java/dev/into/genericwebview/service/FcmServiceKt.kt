@file:JvmName("FcmServiceKt")

package dev.into.genericwebview.service

const val CHANNEL_ANNOUNCEMENT = "ann_channel"
