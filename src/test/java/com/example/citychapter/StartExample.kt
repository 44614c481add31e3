/*
 * Launches whichever activity the manifest names as launcher and lets queued main-thread work run.
 * It then draws the activity's decor view into a bitmap and saves it as a PNG.
 */
package com.example.citychapter

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start: the host's part only. Starts the manifest's MAIN/LAUNCHER activity and writes its window to target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // Idling runs work posted to the main looper, so its effects show in the picture.
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        // createBitmap throws if the width or height is 0, so this depends on setup() having laid
        // out the window.
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        // Opening the stream fails if the target directory does not exist. PNG ignores the quality
        // value of 100.
        File("target", "start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${launch.component!!.className}; its window is in target/start.png")
    }
}
