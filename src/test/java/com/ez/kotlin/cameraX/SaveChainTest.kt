/*
 * Pushes one synthetic frame through the whole save path: ImageUtils stamps a view-rendered mask
 * on its bottom-left corner, FileUtils writes a cache JPEG, ImageUtils adds EXIF, and a MediaStore
 * row is inserted and filled by copying the file. Null inputs at each stage are checked to fail.
 */
package com.ez.kotlin.cameraX

import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.ez.kotlin.cameraX.utils.FileUtils
import com.ez.kotlin.cameraX.utils.ImageUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The chain that a real frame takes from the shutter to the gallery. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaveChainTest {

    /**
     * The pixel checks need the class's NATIVE graphics mode, under which Robolectric really draws
     * into bitmaps.
     */
    @Test
    fun frameBecomesAWatermarkedJpegWithExifUnderItsName() {
        val context = RuntimeEnvironment.getApplication()
        val frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val maskView = View(context).apply {
            setBackgroundColor(Color.RED)
            // Laid out at 0,0,10,5, the view renders a 10 by 5 px mask.
            layout(0, 0, 10, 5)
        }
        val mask = ImageUtils.bitmapFromView(maskView)
        val photo = ImageUtils.createWaterMaskLeftBottom(frame, mask)!!
        // On the 40 by 30 frame the mask spans x 0 to 9 and y 25 to 29; these check two corners
        // and the first pixel past each edge.
        assertEquals(Color.RED, photo.getPixel(0, 29))
        assertEquals(Color.RED, photo.getPixel(9, 25))
        assertEquals(Color.BLUE, photo.getPixel(10, 29))
        assertEquals(Color.BLUE, photo.getPixel(0, 24))
        // The frame stays blue, so the stamp lands on a new bitmap.
        assertEquals(Color.BLUE, frame.getPixel(0, 29))
        assertNull(ImageUtils.createWaterMaskLeftBottom(null, mask))

        val file = File(context.cacheDir, "temp.jpg")
        FileUtils.saveBitmap(photo, file)
        assertThrows(IOException::class.java) { FileUtils.saveBitmap(null, file) }
        // [longitude, latitude], as the screen keeps them
        ImageUtils.writeExif(context, file, arrayOf(120.5, 30.25), "West Lake")
        val exif = ExifInterface(file)
        // latLong returns latitude first, the reverse of the array passed in.
        assertArrayEquals(doubleArrayOf(30.25, 120.5), exif.latLong, 1e-5)
        assertEquals("West Lake", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
        assertEquals(40, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0))

        val uri = ImageUtils.createImagePathUri(context, "Site_20260101_120000", "Pictures/Demo/Site")
        // single() also fails unless exactly one row was inserted.
        val values = shadowOf(context.contentResolver).insertStatements.single().contentValues
        assertEquals("Site_20260101_120000", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/Demo/Site", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        val saved = ByteArrayOutputStream()
        // The shadow resolver now returns this buffer when the uri is opened for writing.
        shadowOf(context.contentResolver).registerOutputStream(uri, saved)
        FileUtils.copy(file.inputStream(), context.contentResolver.openOutputStream(uri))
        assertArrayEquals(file.readBytes(), saved.toByteArray())
        assertThrows(IOException::class.java) { FileUtils.copy(ByteArrayInputStream(ByteArray(1)), null) }
    }
}
