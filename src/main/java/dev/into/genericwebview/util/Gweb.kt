/*
 * Installs MultiDex while the application's base context is attached, before other app code runs.
 */
package dev.into.genericwebview.util

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

class Gweb : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this);
    }
}
