/*
 * Wraps three SharedPreferences stores: a private "shared" file for app values, a separate
 * "firstime" file for one-shot flags, and the default preference store, whose keys are string
 * resources. Each getter fetches its store again on every access, and the editor getter hands out
 * a fresh Editor each time. Because of that, every write method saves its single change by itself.
 * write saves asynchronously with apply, while writeNow saves synchronously with commit and
 * reports whether the commit succeeded.
 */
package dev.into.genericwebview.util

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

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

class LocalData(val context: Context) {

    fun write(title: String, content: String?) {
        this.editor.putString(title, content).apply()
    }

    /**
     * Use this instead of write when the value must be on disk before continuing; a false result
     * means the commit failed.
     */
    fun writeNow(title: String, content: String): Boolean {
        return this.editor.putString(title, content).commit()
    }


    fun write(title: String, content: Boolean) {
        this.editor.putBoolean(title, content).apply()
    }

    fun remove(title: String) {
        this.editor.remove(title).apply()
    }

    fun exists(title: String): Boolean {
        return this.sharedPreferences.contains(title)
    }

    /**
     * The key is the text of a string resource, and the value is read from the default store, not
     * from the private file the title-based reads use.
     */
    fun read(res: Int, def: String): String {
        return default.getString(this.context.getString(res), def) ?: def
    }

    fun read(res: Int, def: Boolean): Boolean {
        return default.getBoolean(this.context.getString(res), def)
    }

    fun read(title: String): String? {
        return this.sharedPreferences.getString(title, null)
    }

    fun read(title: String, def: String): String {
        return this.sharedPreferences.getString(title, def) ?: ""
    }

    fun read(title: String, def: Boolean): Boolean {
        return this.sharedPreferences.getBoolean(title, def)
    }

    fun read(title: String, def: Long): Long {
        return this.sharedPreferences.getLong(title, def)
    }

    fun write(title: String, content: Long) {
        this.editor.putLong(title, content).apply()
    }

    fun writeNow(title: String, content: Long): Boolean {
        return this.editor.putLong(title, content).commit()
    }

    /**
     * Reads the stored Long, treating an absent key as 0, then writes the sum back with apply; for
     * example, an absent key with by = 1 becomes 1.
     */
    fun increment(title: String, by: Int = 1) {
        write(title, read(title, 0L) + by)
    }


    /**
     * Each menu entry takes two keys built from its id; for example, id 3 stores "Tmenu3" for the
     * title and "Lmenu3" for the link.
     */
    fun setMenu(menuID: Int, menuTitle: String, menuLink: String) {
        write("Tmenu$menuID", menuTitle)
        write("Lmenu$menuID", menuLink)
    }

    fun getMenuLink(menuID: Int): String {
        return read("Lmenu$menuID") ?: ""
    }

    fun getMenuTitle(menuID: Int): String {
        return read("Tmenu$menuID", "Undefined")
    }


    /**
     * Returns true only on the first call for a given action, because that call stores false
     * before returning; later calls return false until burnEverything clears the file.
     */
    fun isFirsTimeOf(action: String): Boolean {
        if (this.firstTimeSharedPreferences.getBoolean(action, true)) {
            this.firstTimeSharedPreferences.edit().putBoolean(action, false).apply()
            return true
        }
        return false
    }

    /**
     * Clears the private file and the first-time file, but leaves the default preference store
     * untouched.
     */
    fun burnEverything() {
        this.context.applicationContext.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).edit().clear().apply()
        this.context.applicationContext.getSharedPreferences(FIRST_TIME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    val default: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this.context)

    private val sharedPreferences: SharedPreferences
        get() = this.context.applicationContext.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)

    private val firstTimeSharedPreferences: SharedPreferences
        get() = this.context.applicationContext.getSharedPreferences(FIRST_TIME, Context.MODE_PRIVATE)


    /**
     * A new Editor is created on every access, so changes cannot be batched across calls; each
     * write applies or commits on its own.
     */
    private val editor: SharedPreferences.Editor
        get() = this.sharedPreferences.edit()


    companion object {
        fun with(context: Context): LocalData {
            return LocalData(context)
        }
    }
}
