/*
 * Shared Robolectric helpers for the screen tests. openScreen builds a host, gives it fake cameras
 * and the camera permission, lets it start the camera screen, and returns that screen's controller
 * once CameraX's provider is ready. The idle helpers move the main looper, either by fake time or
 * until a condition holds, while CameraX works on its own threads. The PictureSelector helpers get
 * around that library's timing guards.
 */
package com.ez.kotlin.cameraX

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.util.Size
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import com.ez.kotlin.cameraX.databinding.ActivityCameraPreviewBinding
import com.luck.picture.lib.utils.DoubleUtils
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The host's part under Robolectric: the device's back and front cameras, a plain host Activity,
 * and the screen that the host's openCamera starts.
 */
class HostActivity : Activity()

/**
 * open runs on the host and must start the camera screen, because the next Intent the host starts
 * is the one that gets launched.
 */
fun openScreen(open: Activity.() -> Unit): ActivityController<CameraXActivity> {
    // CameraX keeps its provider in a static: drop the one that an earlier test's application made
    val shutdown = ProcessCameraProvider.shutdown()
    /**
     * Waiting for the shutdown future before anything binds means the new screen gets a fresh
     * provider.
     */
    idleUntil { shutdown.isDone }
    val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    /**
     * Robolectric denies runtime permissions until they are granted, and granting on the
     * application covers the screen too.
     */
    shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
    /**
     * A second call in the same test sees the same CameraManager, so ids 0 and 1 are added only
     * once.
     */
    if (host.getSystemService(CameraManager::class.java).cameraIdList.isEmpty()) {
        addCamera(host, "0", CameraMetadata.LENS_FACING_BACK)
        addCamera(host, "1", CameraMetadata.LENS_FACING_FRONT)
    }
    host.open()
    /**
     * Robolectric records started activities instead of launching them, so the screen is built
     * from the recorded Intent, and setup() takes it through to resumed.
     */
    val screen = Robolectric.buildActivity(CameraXActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    val provider = ProcessCameraProvider.getInstance(host)
    /**
     * Blocking until the provider future is done lets tests read availableCameraInfos right away.
     */
    idleUntil { provider.isDone }
    return screen
}

/**
 * The binding is rebuilt from camera_cv's parent, so camera_cv must sit directly under the
 * layout's root.
 */
fun CameraXActivity.views() = ActivityCameraPreviewBinding.bind(findViewById<View>(R.id.camera_cv).parent as View)

/**
 * Advances the paused main looper's clock by ms and runs everything that falls due in that window.
 */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** PictureSelector ignores a call within 600 ms of its last one by SystemClock, which Robolectric restarts each test. */
fun allowPictureSelectorCall() = DoubleUtils::class.java.getDeclaredField("lastClickTime").run {
    isAccessible = true
    // lastClickTime is static, and -1000 puts any uptime at least 1000 ms past it, beyond the 600
    // ms guard.
    setLong(null, -1000L)
}

/** PictureSelector's ToastUtils drops the same text again within a second of real time. */
fun waitOutToastRepeat() = Thread.sleep(1000)

/** Runs the main looper while CameraX's threads work, until done() or 20 seconds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.nanoTime() + 20_000_000_000L
    do {
        shadowOf(Looper.getMainLooper()).idle()
        // The real sleep gives CameraX's background threads time to progress between idles.
        Thread.sleep(10)
    } while (!done() && System.nanoTime() < end)
    // A last idle runs whatever the final step posted, and it also runs after a timeout, so
    // callers check the condition themselves.
    shadowOf(Looper.getMainLooper()).idle()
}

private fun addCamera(context: Context, id: String, facing: Int) {
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    val sc = Shadow.extract<ShadowCameraCharacteristics>(chars)
    sc.set(CameraCharacteristics.LENS_FACING, facing)
    sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
    sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
    sc.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
        intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
    // A maximum digital zoom of 4 gives a zoom ratio range of 1 to 4, which the zoom tests move
    // through.
    sc.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
    // A single 320×240 size serves every stream format, so each use case resolves to it.
    val size = Size(320, 240)
    // HAL formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (preview), YCbCr_420_888 (analysis)
    sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(0x21, size).addOutputSize(0x22, size).addOutputSize(0x23, size).build())
    // The active array and pixel array match that output size.
    sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 320, 240))
    sc.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, size)
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, chars)
}
