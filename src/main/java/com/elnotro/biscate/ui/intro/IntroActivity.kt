package com.elnotro.biscate.ui.intro

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.elnotro.biscate.R
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.MainActivity

class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The data check means a return link that arrives while logged in is still processed
        // rather than skipped.
        if (Session.isLoggedIn(this) && intent.data == null) {
            openFeed()
            return
        }

        // Draws edge to edge; IntroFragment adds the system bar insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_intro)

        // After recreation the fragment manager restores the fragment, so it is added only on
        // first creation. The auth callback too: its single-use code was sent for exchange then.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_host, IntroFragment())
                .commit()
            handleAuthCallback(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later intent reads see the latest link, then handles it
        // whatever the saved state.
        setIntent(intent)
        handleAuthCallback(intent)
    }

    // Regresso OAuth: biscate://auth?code=...
    private fun handleAuthCallback(intent: Intent?) {
        // Scheme and host are compared ignoring case; other links return silently.
        val data = intent?.data ?: return
        if (!data.scheme.equals("biscate", true)) return
        if (!data.host.equals("auth", true)) return
        val code = data.getQueryParameter("code")
        if (code.isNullOrBlank()) {
            Toast.makeText(this, R.string.auth_bad_code, Toast.LENGTH_LONG).show()
            return
        }
        // The callback may arrive off the main thread, so the toast and activity start are posted
        // to the UI thread.
        Session.exchangeCode(this, code) { ok ->
            runOnUiThread {
                if (ok) openFeed() else
                    Toast.makeText(this, R.string.auth_bad_code, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Finishing removes the intro from the back stack, so Back does not return to it.
     */
    private fun openFeed() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
