/*
 * Forwards the launching intent's data URI, when present, to LandingActivity as a "url" string
 * extra; without data, LandingActivity starts with no extras at all.
 */
package dev.into.genericwebview

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

class Browsable : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browsable)
        val landing = Intent(this, LandingActivity::class.java)
        intent.apply {
            if (data != null) {
                Log.d("intodevDATA", data.toString())
                landing.putExtra("url", data.toString())
                startActivity(landing)
            } else
                startActivity(landing)
        }

    }

}
