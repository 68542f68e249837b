package com.elnotro.biscate

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.elnotro.biscate.data.ApiConfig
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.MainActivity
import com.elnotro.biscate.ui.intro.IntroActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntroTest : StubTest() {

    @Test fun launcherShowsIntroAndOAuthReturnReachesMain() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val intro = launch(IntroActivity::class.java, launcher)
        val root = intro.window.decorView
        await({ root }, "Entrar")
        screenshot(intro, "intro")
        assertTrue(find(root, "Termos e Condições") != null)

        val code = authorize("ana@example.pt", "Ana Silva", "tasker")
        val back = launch(IntroActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${ApiConfig.REDIRECT_URI}?code=$code")))
        waitFor { shadowOf(back).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals("Ana Silva", Session.user(app)!!.name)
    }
}
