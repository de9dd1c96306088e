/*
 * Robolectric tests that drive the camera screen through its views. Each test opens the screen
 * with openScreen and a chosen OptionSetting and listeners, then clicks or dispatches touches and
 * checks visibility, text, camera state and toasts. Camera state and zoom are read from the shared
 * ProcessCameraProvider's CameraInfo objects, and idleUntil waits for CameraX's threads before
 * anything is checked. Checks of toasts reset ShadowToast and wait out the one-second repeat guard
 * whenever the same text is expected twice.
 */
package com.ez.kotlin.cameraX

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import com.ez.kotlin.cameraX.data.CurrentLocation
import com.ez.kotlin.cameraX.data.OptionSetting
import com.ez.kotlin.cameraX.listener.BrightnessAnalyzer
import com.ez.kotlin.cameraX.listener.OnGallerySelListener
import com.ez.kotlin.cameraX.listener.OnLocationFinished
import com.ez.kotlin.cameraX.utils.openCamera
import com.ez.kotlin.cameraX.view.Camera2Viewer
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraXActivityTest {

    @Test
    fun opensWithTitleMaskGalleryFontAndTickingClock() {
        // maskBg is a colour resource, and the mask's ColorDrawable must come out in that colour.
        val option = OptionSetting("Site check", "Demo", maskBg = R.color.colorPrimary)
        val listener = object : OnGallerySelListener {
            override suspend fun onGallerySel(): String? = null
        }
        val screen = openScreen { openCamera(option, onGallerySelListener = listener) }.get()
        with(screen.views()) {
            // The title appears twice, once in the top bar and once on the mask.
            assertEquals("Site check", topTitleTv.text.toString())
            assertEquals("Site check", titleTv.text.toString())
            assertEquals(View.VISIBLE, galleryIv.visibility)
            assertEquals(screen.getColor(R.color.colorPrimary), (maskCl.background as ColorDrawable).color)
            // The clock uses its own typeface rather than the default one.
            assertNotEquals(Typeface.DEFAULT, timeTv.typeface)
            // The pattern is a four-digit year, two-digit fields and a single space between date
            // and time.
            assertTrue(timeTv.text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
            // Clearing the text and running one second of looper time shows that the clock writes
            // again, so it ticks at least once a second.
            timeTv.text = ""
            idleFor(1000)
            assertTrue(timeTv.text.isNotEmpty())
        }
        // Without the extra, the screen falls back to the default settings
        val plain = openScreen { startActivity(Intent(this, CameraXActivity::class.java)) }.get()
        with(plain.views()) {
            // With no OptionSetting extra, the title falls back to the app name.
            assertEquals(plain.getString(R.string.app_name), topTitleTv.text.toString())
            assertEquals(View.VISIBLE, galleryIv.visibility)
        }
    }

    @Test
    fun showsLocationOrToastsItsTimeout() {
        val found = object : OnLocationFinished {
            override suspend fun onLocationFinished() = CurrentLocation(120.1234567, 30.5, "West Lake")
        }
        val located = openScreen { openCamera(OptionSetting("Site"), found) }.get()
        with(located.views()) {
            // Coordinates print longitude first with six rounded decimals: 120.1234567 becomes
            // 120.123457, and 30.5 becomes 30.500000.
            assertEquals("120.123457,30.500000", lgtdLttdTv.text.toString())
            assertEquals("West Lake", addressTv.text.toString())
            assertEquals(View.VISIBLE, takeIb.visibility)
        }
        val timesOut = object : OnLocationFinished {
            // withTimeout(10) throws TimeoutCancellationException after 10 ms, long before the
            // 1000 ms delay ends, so this lookup always fails.
            override suspend fun onLocationFinished(): CurrentLocation? = withTimeout(10) { delay(1000); null }
        }
        for (forced in listOf(true, false)) {
            // Both rounds toast the same text, so the repeat guard has to pass and the earlier
            // toast be cleared first.
            waitOutToastRepeat()
            ShadowToast.reset()
            // forced is the Boolean argument to openCamera, and the failing listener is passed by
            // name.
            val screen = openScreen { openCamera(OptionSetting("Site"), forced, locationListener = timesOut) }.get()
            // 100 ms of looper time covers the 10 ms timeout.
            idleFor(100)
            assertEquals(screen.getString(R.string.tip_location_failed), ShadowToast.getTextOfLatestToast())
            // Forced location keeps the shutter hidden
            assertEquals(if (forced) View.INVISIBLE else View.VISIBLE, screen.views().takeIb.visibility)
            // The coordinate line stays hidden after a failed lookup in both modes.
            assertEquals(View.GONE, screen.views().lgtdLttdTv.visibility)
        }
    }

    @Test
    fun bindsBackCameraSwitchesLensAndCyclesFlash() {
        val screen = openScreen { openCamera(OptionSetting("Site")) }.get()
        // openScreen has already built the provider, so get() returns at once.
        val cameras = ProcessCameraProvider.getInstance(screen).get().availableCameraInfos
        fun opened(lens: Int) = cameras.first { it.lensFacing == lens }.cameraState.value?.type == CameraState.Type.OPEN
        idleUntil { opened(CameraSelector.LENS_FACING_BACK) }
        assertTrue(opened(CameraSelector.LENS_FACING_BACK))
        // The switch unbinds the back camera, so the back camera must be closed once the front one
        // is open.
        screen.views().changeIb.performClick()
        idleUntil { opened(CameraSelector.LENS_FACING_FRONT) }
        assertTrue(opened(CameraSelector.LENS_FACING_FRONT))
        assertFalse(opened(CameraSelector.LENS_FACING_BACK))

        val flashIb = screen.views().flashIb
        // Each click moves to the next flash mode, and the icon after each of the three clicks
        // must be open, close and auto, in that order.
        for (icon in listOf(R.drawable.ic_flash_open, R.drawable.ic_flash_close, R.drawable.ic_flash_auto)) {
            flashIb.performClick()
            // createdFromResId tells which drawable resource the icon was loaded from.
            assertEquals(icon, shadowOf(flashIb.drawable).createdFromResId)
        }
    }

    @Test
    fun brightnessAnalyzerAveragesTheLumaPlaneAndClosesTheFrame() {
        // Reflection proxies implement the CameraX interfaces, and only the methods the analyzer
        // calls return anything.
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
            if (m.name == "getBuffer") ByteBuffer.wrap(byteArrayOf(0, -1, 20, 41)) else null
        } as ImageProxy.PlaneProxy
        var closed = false
        // close sets closed, so the test can see that the frame was released.
        val frame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) {
                "getPlanes" -> arrayOf(plane)
                "close" -> { closed = true; null }
                else -> null
            }
        } as ImageProxy
        var luma = 0.0
        BrightnessAnalyzer { luma = it }.analyze(frame)
        // The bytes 0, -1, 20 and 41 read as 0, 255, 20 and 41; their sum of 316 divided by 4
        // bytes gives 79.
        assertEquals(79.0, luma, 1e-9)
        assertTrue(closed)
    }

    @Test
    fun tapFocusesDoubleTapTogglesZoomAndPinchZooms() {
        val screen = openScreen { openCamera(OptionSetting("Site")) }.get()
        // The first child of camera_cv receives the touches.
        val preview = screen.findViewById<ViewGroup>(R.id.camera_cv).getChildAt(0)
        val back = ProcessCameraProvider.getInstance(screen).get().availableCameraInfos
            .first { it.lensFacing == CameraSelector.LENS_FACING_BACK }
        idleUntil { back.cameraState.value?.type == CameraState.Type.OPEN }
        fun touch(action: Int, vararg xs: Float) {
            val t = SystemClock.uptimeMillis()
            // Pointer ids run from 0 to n-1 and every pointer is at y 200, so only x varies.
            val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 200f } }
            preview.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        }
        fun tap(x: Float) {
            touch(MotionEvent.ACTION_DOWN, x)
            touch(MotionEvent.ACTION_UP, x)
            // Each tap idles only 100 ms, which keeps it inside the double-tap window, so two taps
            // in a row form a double tap.
            idleFor(100)
        }
        tap(100f)
        // The extra 300 ms closes the double-tap window, so the next two taps pair with each other
        // and not with this one.
        idleFor(300)
        val focusView = screen.findViewById<View>(R.id.focus_view)
        assertEquals(View.VISIBLE, focusView.visibility)
        // The focus mark's centre must land within 1 px of the tapped x.
        assertEquals(100f, focusView.translationX + focusView.width / 2f, 1f)

        tap(100f)
        tap(100f)
        // A double tap at no zoom sets linear zoom to 0.5, and a second double tap brings it back
        // to 0.
        assertEquals(0.5f, back.zoomState.value!!.linearZoom, 0.01f)
        tap(100f)
        tap(100f)
        assertEquals(0f, back.zoomState.value!!.linearZoom, 0.01f)

        // ACTION_POINTER_DOWN with index 1 in its pointer-index bits marks the second finger
        // landing.
        val pointerDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(MotionEvent.ACTION_DOWN, 150f)
        touch(pointerDown, 150f, 170f)
        for (i in 1..10) {
            // The fingers move 24 px further apart on each step, from 20 px to 260 px after ten
            // steps, which must push the zoom ratio above 1.3.
            touch(MotionEvent.ACTION_MOVE, 150f - 12 * i, 170f + 12 * i)
            // 20 ms of looper time after each move lets the zoom request be applied.
            idleFor(20)
        }
        assertTrue(back.zoomState.value!!.zoomRatio > 1.3f)
        // CANCEL ends the pinch, so the later taps start from a clean gesture state.
        touch(MotionEvent.ACTION_CANCEL, 30f, 290f)

        // After a lens switch, the gestures drive the front camera
        screen.views().changeIb.performClick()
        val front = ProcessCameraProvider.getInstance(screen).get().availableCameraInfos
            .first { it.lensFacing == CameraSelector.LENS_FACING_FRONT }
        idleUntil { front.cameraState.value?.type == CameraState.Type.OPEN }
        // The front lens gets the same double-tap zoom, which shows the gestures follow whichever
        // camera is bound.
        tap(100f)
        tap(100f)
        assertEquals(0.5f, front.zoomState.value!!.linearZoom, 0.01f)
    }

    @Test
    fun takeShowsPreviewAndCancelReturnsToTaking() {
        val screen = openScreen { openCamera(OptionSetting("Site")) }.get()
        with(screen.views()) {
            // Taking a picture shows the preview controls and hides the mask, flash and switch.
            takeIb.performClick()
            for (shown in listOf(cancelIb, localBt, confirmIb)) assertEquals(View.VISIBLE, shown.visibility)
            assertEquals(View.INVISIBLE, takeIb.visibility)
            assertFalse(maskCl.isShown || flashIb.isShown || changeIb.isShown)
            // A camera photo can also be saved locally, so local save is enabled here.
            assertTrue(localBt.isEnabled)
            cancelIb.performClick()
            assertEquals(View.VISIBLE, takeIb.visibility)
            assertTrue(maskCl.isShown && flashIb.isShown && changeIb.isShown)
            // On return, confirm becomes INVISIBLE rather than GONE.
            assertEquals(View.INVISIBLE, confirmIb.visibility)

            // Auto flash in a dark scene lights the torch for a second, without blocking the main thread
            Camera2Viewer::class.java.getDeclaredField("isEnvironmentDark").run {
                // The private dark flag is set directly, so the next capture treats the scene as
                // dark.
                isAccessible = true
                setBoolean(cameraCv, true)
            }
            val start = System.nanoTime()
            takeIb.performClick()
            // The click must return within 500 ms, which shows the torch wait does not block the
            // main thread.
            assertTrue(System.nanoTime() - start < 500_000_000L)
            // The shutter stays up while the torch is lit, and the preview appears after a second
            // of looper time.
            assertEquals(View.VISIBLE, takeIb.visibility)
            idleFor(1000)
            assertEquals(View.VISIBLE, confirmIb.visibility)
        }
    }

    @Test
    fun confirmAndLocalSaveWithoutAFrameToastSaveFailed() {
        val screen = openScreen { openCamera(OptionSetting("Site")) }.get()
        val failed = screen.getString(R.string.tip_local_save_failed)
        with(screen.views()) {
            // The shadow camera sends no frames, so there is no photo to save
            takeIb.performClick()
            // With no frame there is nothing to save, so confirm toasts the failure and the screen
            // stays in preview.
            confirmIb.performClick()
            assertEquals(failed, ShadowToast.getTextOfLatestToast())
            assertEquals(View.VISIBLE, confirmIb.visibility)
            ShadowToast.reset()
            // The same toast text is expected again, so the repeat guard has to pass first.
            waitOutToastRepeat()
            localBt.performClick()
            assertEquals(failed, ShadowToast.getTextOfLatestToast())
            // A failed local save does not finish the screen.
            assertFalse(screen.isFinishing)
        }
    }

    @Test
    fun backClosesAndDestroyStopsTheClock() {
        val controller = openScreen { openCamera(OptionSetting("Site")) }
        val screen = controller.get()
        screen.views().backIv.performClick()
        assertTrue(screen.isFinishing)
        // The view is kept before destroy so that its text can still be checked afterwards.
        val timeTv = screen.views().timeTv
        controller.pause().stop().destroy()
        timeTv.text = ""
        // Two seconds that leave the text empty show that the clock stopped on destroy.
        idleFor(2000)
        assertEquals("", timeTv.text.toString())
    }
}
