package com.minelix.careuh

import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import com.minelix.careuh.stub.CourierServer
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README), not a test: serves stubs/jobs.json from the stand-in server, opens the app as
 * the launcher does, and saves a picture of its screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val server = CourierServer(JSONArray(File("stubs/jobs.json").readText()))
        System.setProperty("careuh.api", server.url)
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)).onActivity {
            shadowOf(Looper.getMainLooper()).idle()
            File("target/screen.png").outputStream().use { out -> it.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        server.stop()
    }
}
