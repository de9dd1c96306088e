/*
 * Renders the newly opened camera screen into a PNG so its layout can be looked at. Native
 * graphics mode makes the draw produce real pixels.
 */
package com.ez.kotlin.cameraX

import android.graphics.Bitmap
import android.graphics.Canvas
import com.ez.kotlin.cameraX.data.OptionSetting
import com.ez.kotlin.cameraX.utils.openCamera
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start: a host app opens the camera screen; its picture is saved to target/camera-start.png.
 * Not in the default test run: mvn test -Dtest=CameraStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraStart {

    @Test
    fun start() {
        val screen = openScreen { openCamera(OptionSetting("Site check", "Demo")) }.get()
        // One second of main-looper time lets the clock text and layout settle before drawing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val root = screen.window.decorView
        // The decor view's size after layout sets the size of the picture.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/camera-start.png")
        // PNG keeps the capture lossless, and the target path is relative to the working
        // directory.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }
}
