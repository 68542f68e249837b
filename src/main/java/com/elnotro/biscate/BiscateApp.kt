package com.elnotro.biscate

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.elnotro.biscate.data.ApiClient
import com.elnotro.biscate.data.ApiConfig
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.intro.IntroActivity

class BiscateApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The saved server setting applies from the start, so the intro's login uses it too.
        ApiConfig.serverOverride = Session.server(this)
        // On any 401 the stored token is no longer valid: drop the session and restart at the intro.
        ApiClient.onUnauthorized = {
            val app = this
            Handler(Looper.getMainLooper()).post {
                Session.clear(app)
                startActivity(
                    Intent(app, IntroActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            }
        }
    }
}
