/*
 * Holds a countdown entry and turns the time left until expireDate, in epoch milliseconds, into
 * days, hours, minutes and seconds, which are filled into the countdown_string resource.
 */
package dev.into.genericwebview.model

import android.content.Context
import dev.into.genericwebview.R
import java.util.concurrent.TimeUnit

data class GWebCountDown(val title:String = "",val expireDate:Long = 0,val  image:String = "",val url:String= "", val active:Boolean= false){
    fun isExpired():Boolean{
        // The comparison is strict, so at exactly expireDate the entry still counts as not
        // expired.
        return System.currentTimeMillis()>expireDate
    }
    fun countdownString(context: Context):String{
        val dateMillis:Long = System.currentTimeMillis()
        // Nothing clamps this difference at zero, so after expireDate the parts come out zero or
        // negative.
        val differenceInMillis = expireDate - dateMillis
        val days = TimeUnit.MILLISECONDS.toDays(differenceInMillis)
        // Each part is the whole amount in its unit minus what the next larger unit already holds;
        // for 90061000 ms this gives 1 day, 1 hour, 1 minute and 1 second.
        val hours =
            TimeUnit.MILLISECONDS.toHours(differenceInMillis) - TimeUnit.DAYS.toHours(
                TimeUnit.MILLISECONDS.toDays(
                    differenceInMillis
                )
            )
        val minutes=TimeUnit.MILLISECONDS.toMinutes(differenceInMillis) - TimeUnit.HOURS.toMinutes(
            TimeUnit.MILLISECONDS.toHours(
                differenceInMillis
            )
        )
        val seconds=TimeUnit.MILLISECONDS.toSeconds(differenceInMillis) - TimeUnit.MINUTES.toSeconds(
            TimeUnit.MILLISECONDS.toMinutes(
                differenceInMillis
            )
        )
        // The resource is used as a format string that gets days, hours, minutes and seconds as
        // Long values, in that order.
        return String.format(context.getString(R.string.countdown_string), days, hours, minutes, seconds)
    }
}
