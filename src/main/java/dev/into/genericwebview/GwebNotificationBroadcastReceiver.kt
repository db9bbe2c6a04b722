/*
 * Records a dismissal for the notification named by the broadcast's "id" extra; an absent extra,
 * or an id that mark gives null for (an empty one does), records nothing.
 */
package dev.into.genericwebview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.into.genericwebview.model.mark

/**
 * The delete intent of each announcement (FcmService): a dismissed notification counts "dismissed".
 */
class GwebNotificationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra("id")?.run {
            mark(this)?.dismissed()
        }
    }
}
