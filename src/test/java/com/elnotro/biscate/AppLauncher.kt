package com.elnotro.biscate

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.elnotro.biscate.ui.intro.IntroActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app the way Android does (BiscateApp, then the manifest's launcher intent) under
 * Robolectric, points it at a running server through its own server setting (long-press on the
 * wordmark), and saves a screenshot of what it shows. Run on demand, not by the plain test run:
 *   mvn test -Dtest=AppLauncher -Dbiscate.server=http://localhost:8080
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test fun launch() {
        val app = ApplicationProvider.getApplicationContext<BiscateApp>()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(IntroActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.wordmark).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editText(dialog.window!!.decorView)!!.setText(System.getProperty("biscate.server", "http://localhost:8080"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        screenshot(activity, "launch")
        println("Launched ${activity.javaClass.simpleName} against ${com.elnotro.biscate.data.ApiConfig.getBaseUrl()}; screenshot: target/screens/launch.png")
    }

    private fun editText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editText(v.getChildAt(it)) }
        else -> null
    }
}
