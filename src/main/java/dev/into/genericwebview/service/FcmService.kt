/*
 * Receives Firebase Cloud Messaging messages and turns data payloads from two topics into
 * notifications on the announcement channel. General-topic messages need a title and body, and may
 * carry a url and an id. Tapping such a notification opens LandingActivity with those extras, and
 * dismissing it sends the id to GwebNotificationBroadcastReceiver. APK-topic messages compare an
 * announced version code with the installed one. Only when the announced code is newer and a url
 * is given do they post a notification that opens that url. Every message, handled or not, is then
 * passed to the base class.
 */
package dev.into.genericwebview.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.pm.PackageInfoCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import dev.into.genericwebview.GwebNotificationBroadcastReceiver
import dev.into.genericwebview.LandingActivity
import dev.into.genericwebview.R
import dev.into.genericwebview.model.mark

import kotlin.random.Random

const val CHANNEL_ANNOUNCEMENT = "ann_channel"

class FcmService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A null sender, or any sender other than these two exact topic paths, posts nothing.
        remoteMessage.from?.run {
            if (this == "/topics/betnis") {
                buildGeneralNotification(remoteMessage.data)
            } else if (this == "/topics/betnisapk") {
                buildVersionUpdateNotification(remoteMessage.data)
            }
        }
        super.onMessageReceived(remoteMessage)
    }

    private fun buildVersionUpdateNotification(data: MutableMap<String, String>) {
        val title = getString(R.string.new_update)
        data["vercode"]?.let {
            var verCode: Long = 0
            try {
                // A non-numeric or out-of-Int-range code is caught and leaves verCode at 0, and
                // since any installed version is at least 0 nothing is posted; for example "12"
                // gives 12 and "12a" gives 0.
                verCode = it.toInt().toLong()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val pInfo: PackageInfo
            // Falls back to the announced version, so no update is offered if the installed one can't be read
            var curVerCode: Long = verCode
            try {
                pInfo = packageManager.getPackageInfo(packageName, 0)
                curVerCode = PackageInfoCompat.getLongVersionCode(pInfo)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            // Only a strictly higher announced code goes on: with 12 installed, an announced 12
            // returns here and 13 continues.
            if (curVerCode >= verCode) return
            val apkUrl = data["url"] ?: return
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, CHANNEL_ANNOUNCEMENT)
            // The fixed request code 111 makes all update notifications share one PendingIntent,
            // so FLAG_UPDATE_CURRENT points every one of them at the latest url.
            builder.setContentTitle(title)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_android_black_24dp)
                    .setContentIntent(PendingIntent.getActivity(this, 111, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            // Before Android O, sound and vibration are set on each notification; from O on they
            // come from the notification channel, and these builder calls have no effect.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setSound(Uri.parse("android.resource://$packageName/${R.raw.sound}"))
                builder.setVibrate(longArrayOf(500, 500, 500))
            }
            // A random id lets each update notification stand beside earlier ones instead of
            // replacing them.
            nm.notify(Random.nextInt(), builder.build())
        }

    }

    private fun buildGeneralNotification(data: MutableMap<String, String>) {
        // A message missing its title or body is dropped without any notification.
        val title = data["title"] ?: return
        val body = data["body"] ?: return
        val url = data["url"]
        val id = data["id"]
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, CHANNEL_ANNOUNCEMENT)
        builder.setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_announcement_black_24dp)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        val main = Intent(this, LandingActivity::class.java)
        url?.let {
            // Only urls longer than four characters are attached, so "a.com" is kept and "a.co" is
            // not; without this extra, LandingActivity gets no url.
            if (url.length > 4) {
                main.putExtra("url", it)
            }
        }
        main.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        main.putExtra("id", id)
        // One random number serves as the notification id and as the request code of both
        // PendingIntents, so FLAG_UPDATE_CURRENT does not overwrite the extras of another
        // notification unless the random values collide.
        val notificationId = Random.nextInt()
        val pendingIntent = PendingIntent.getActivity(this,
                notificationId, main, PendingIntent.FLAG_UPDATE_CURRENT)
        val deleteIntent = Intent(this, GwebNotificationBroadcastReceiver::class.java).apply { putExtra("id", id) }
        val pendingDeleteIntent = PendingIntent.getBroadcast(this, notificationId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)
        builder.setDeleteIntent(pendingDeleteIntent)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(Uri.parse("android.resource://$packageName/${R.raw.sound}"))
            builder.setVibrate(longArrayOf(500, 500, 500))
        }
        nm.notify(notificationId, builder.build())
        // mark is called only after posting and only when an id was sent; received runs only if
        // mark returns non-null.
        id?.let {
            mark(it)?.received()
        }
    }
}
