/*
 * Tests the gallery paths: the caller's own gallery through OnGallerySelListener, the built-in
 * PictureSelector picker, the takeMedia, pickMedia and openBrowser helpers, and Luban compression.
 * The fields feed the listeners: path is what the gallery answers, processed collects every file
 * handed to the result listener, and answer is what that listener returns. pickerResult plays the
 * part of the picker finishing by calling the result listener that PictureSelector keeps in its
 * shared config.
 */
package com.ez.kotlin.cameraX

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ez.kotlin.cameraX.data.OptionSetting
import com.ez.kotlin.cameraX.listener.OnGallerySelListener
import com.ez.kotlin.cameraX.listener.OnResultProcessListener
import com.ez.kotlin.cameraX.utils.GlideEngine
import com.ez.kotlin.cameraX.utils.openBrowser
import com.ez.kotlin.cameraX.utils.openCamera
import com.ez.kotlin.cameraX.utils.pickMedia
import com.ez.kotlin.cameraX.utils.takeMedia
import com.luck.picture.lib.PictureOnlyCameraFragment
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    private var path: String? = null
    private val processed = mutableListOf<File>()
    private var answer: Boolean? = null
    private val gallery = object : OnGallerySelListener {
        override suspend fun onGallerySel() = path
    }
    private val results = object : OnResultProcessListener {
        override suspend fun onProcessed(file: File): Boolean? {
            processed += file
            return answer
        }
    }

    /**
     * realPath and compressPath are the two fields that toFile chooses between.
     */
    private fun media(realPath: String, compressPath: String? = null) = LocalMedia().also {
        it.realPath = realPath
        it.compressPath = compressPath
    }

    /**
     * SelectorProviders holds the config of the selector opened last, so this reaches the most
     * recently opened picker.
     */
    private fun pickerResult(vararg media: LocalMedia) =
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(*media))

    @Test
    fun galleryPickGoesToTheResultListener() {
        // A plain file path is used exactly as given.
        path = "/sdcard/DCIM/picked.jpg"
        answer = false
        val screen = openScreen { openCamera(OptionSetting("Site"), onGallerySelListener = gallery, onResultProcessListener = results) }.get()
        with(screen.views()) {
            galleryIv.performClick()
            // 10 ms of looper time lets the suspend gallery call finish.
            idleFor(10)
            assertEquals(View.VISIBLE, confirmIb.visibility)
            // A picked image cannot be saved locally again, so local save is disabled.
            assertFalse(localBt.isEnabled)
            confirmIb.performClick()
            idleFor(10)
            // The picked path reaches the result listener unchanged.
            assertEquals(listOf(File(path!!)), processed)
            // false keeps the preview, null finishes
            assertEquals(View.VISIBLE, confirmIb.visibility)
            answer = null
            confirmIb.performClick()
            idleFor(10)
            // null finishes a screen that is not capturing continuously.
            assertTrue(screen.isFinishing)
        }
        answer = true
        // With continuous capture, true returns the screen to taking instead of finishing it.
        val continuous = openScreen {
            openCamera(OptionSetting("Site", isContinuousCapture = true), onGallerySelListener = gallery, onResultProcessListener = results)
        }.get()
        with(continuous.views()) {
            galleryIv.performClick()
            idleFor(10)
            confirmIb.performClick()
            idleFor(10)
            assertEquals(View.VISIBLE, takeIb.visibility)
            assertFalse(continuous.isFinishing)
        }
    }

    @Test
    fun contentUriIsCopiedAndEmptyOrUnreadablePathsToastDecodeFailed() {
        val screen = openScreen { openCamera(OptionSetting("Site"), onGallerySelListener = gallery, onResultProcessListener = results) }.get()
        val failed = screen.getString(R.string.tip_img_decode_failed)
        val resolver = shadowOf(screen.contentResolver)
        with(screen.views()) {
            // An empty path cannot be decoded, so it toasts decode failed.
            path = ""
            galleryIv.performClick()
            idleFor(10)
            assertEquals(failed, ShadowToast.getTextOfLatestToast())

            waitOutToastRepeat()
            ShadowToast.reset()
            val unreadable = Uri.parse("content://media/external/images/media/7")
            // A stream that throws on its first read makes the copy fail.
            resolver.registerInputStream(unreadable, object : InputStream() {
                override fun read(): Int = throw IOException("gone")
            })
            path = unreadable.toString()
            galleryIv.performClick()
            idleFor(10)
            assertEquals(failed, ShadowToast.getTextOfLatestToast())
            // After the failure, the screen is still taking pictures.
            assertEquals(View.VISIBLE, takeIb.visibility)

            val readable = Uri.parse("content://media/external/images/media/8")
            // The bytes 1, 2 and 3 must arrive unchanged in the file handed on, which shows the
            // content uri was copied into a file.
            resolver.registerInputStream(readable, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
            path = readable.toString()
            galleryIv.performClick()
            idleFor(10)
            confirmIb.performClick()
            idleFor(10)
            // single() holds because the failed picks never reached the result listener.
            assertEquals(listOf<Byte>(1, 2, 3), processed.single().readBytes().toList())
        }
    }

    @Test
    fun builtInPickerHandsTheCompressedFileToTheScreen() {
        // The screen's click must not fall inside PictureSelector's 600 ms guard.
        allowPictureSelectorCall()
        // With no gallery listener and isGalleryEnable true, the click goes to the built-in
        // picker.
        val screen = openScreen {
            openCamera(OptionSetting("Site", isGalleryEnable = true), onGallerySelListener = null, onResultProcessListener = results)
        }.get()
        with(screen.views()) {
            galleryIv.performClick()
            // The picker Activity is only recorded, not run, so the test answers on its behalf
            // through pickerResult.
            assertEquals(PictureSelectorSupporterActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
            pickerResult(media("/sdcard/DCIM/a.jpg", "/data/cache/a_small.jpg"))
            idleFor(10)
            assertFalse(localBt.isEnabled)
            confirmIb.performClick()
            idleFor(10)
            // The compressed path, not the real one, is what gets handed on.
            assertEquals(listOf(File("/data/cache/a_small.jpg")), processed)
        }
    }

    @Test
    fun takeMediaPickMediaAndOpenBrowser() {
        // A FragmentActivity host is used because takeMedia adds the picker as a fragment.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        val taken = mutableListOf<File>()
        allowPictureSelectorCall()
        host.takeMedia(SelectMimeType.ofImage()) { taken += it }
        idleFor(10)
        // takeMedia opens PictureSelector's camera-only fragment.
        assertNotNull(host.supportFragmentManager.findFragmentByTag(PictureOnlyCameraFragment.TAG))
        pickerResult(media("/sdcard/DCIM/b.jpg"), media("/sdcard/DCIM/c.jpg"))
        // The single-result callback keeps only the first of the two results.
        assertEquals(listOf(File("/sdcard/DCIM/b.jpg")), taken)
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onCancel()
        // A cancel hands nothing on.
        assertEquals(1, taken.size)

        var picked: List<File>? = null
        allowPictureSelectorCall()
        host.pickMedia(SelectMimeType.ofImage(), isSingle = false, maxImgCount = 3, maxVideoCount = 2) { picked = it }
        with(SelectorProviders.getInstance().selectorConfig) {
            // maxImgCount goes to maxSelectNum and maxVideoCount to maxVideoSelectNum, while the
            // video length filter stays at 0.
            assertEquals(listOf(3, 2, 0), listOf(maxSelectNum, maxVideoSelectNum, filterVideoMaxSecond))
        }
        pickerResult(media("/sdcard/DCIM/b.jpg", "/data/cache/b_small.jpg"), media("/sdcard/DCIM/c.jpg"))
        // Each item resolves to its compressed path when it has one, and to its real path
        // otherwise.
        assertEquals(listOf(File("/data/cache/b_small.jpg"), File("/sdcard/DCIM/c.jpg")), picked)

        allowPictureSelectorCall()
        // openBrowser previews the list starting at index 1.
        listOf(media("/sdcard/DCIM/b.jpg"), media("/sdcard/DCIM/c.jpg")).openBrowser(host, 1)
        val preview = shadowOf(host).nextStartedActivity
        assertEquals(PictureSelectorTransparentActivity::class.java.name, preview.component!!.className)
        // The start position reaches the preview Activity as an Intent extra.
        assertEquals(1, preview.getIntExtra("com.luck.picture.lib.current_preview_position", -1))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lubanReportsEachSourceWithItsCompressedPathOrNone() {
        val context = RuntimeEnvironment.getApplication()
        val photo = File(context.cacheDir, "photo.jpg")
        // OR with Color.BLACK sets every alpha to 0xFF, and random pixels keep the JPEG large,
        // above the 100 KB ignoreBy floor.
        val noise = IntArray(500 * 500) { Random.nextInt() or Color.BLACK }
        photo.outputStream().use { Bitmap.createBitmap(noise, 500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // 200,000 zero bytes are not an image, so Luban reports an error for this file.
        val broken = File(context.cacheDir, "broken.jpg").apply { writeBytes(ByteArray(200_000)) }
        val reported = mutableMapOf<String?, String?>()
        // Results are keyed by the source Luban reports, which the asserts look up by file path.
        GlideEngine.LubanCompress().onStartCompress(context, arrayListOf(Uri.fromFile(photo), Uri.fromFile(broken))) { source, path ->
            reported[source] = path
        }
        // Luban works off the main thread, so the test waits until both sources have reported.
        idleUntil { reported.size == 2 }
        // The compressed file exists and is smaller than the photo it came from.
        assertTrue(File(reported[photo.path]!!).length() in 1 until photo.length())
        assertTrue(reported.containsKey(broken.path))
        // The broken source is reported, but with a null path.
        assertNull(reported[broken.path])
    }
}
