/*
 * Base class of the Robolectric tests: before each test it reads the providers of the app's own
 * manifest and creates each one through Robolectric, with its declared authority.
 */
package dev.into.genericwebview

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Android creates the manifest's content providers (Firebase's init provider among them) when the
 * app's process starts; Robolectric leaves that to the test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startProviders() {
        val app = RuntimeEnvironment.getApplication()
        // providers is null when the manifest declares none, hence the safe call.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }
}
