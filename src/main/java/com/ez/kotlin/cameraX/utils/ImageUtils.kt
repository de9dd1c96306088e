/*
 * Helpers for saving photos: they register a new gallery entry, stamp the location into EXIF, draw
 * an overlay bitmap onto a photo and capture a view as a bitmap. Each helper stands alone, with no
 * shared state between them.
 */
package com.ez.kotlin.cameraX.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.core.view.drawToBitmap
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException

object ImageUtils {

    /**
     * A new image/jpeg entry in MediaStore.Images, e.g. relativePath "Pictures/folder/title".
     */
    @Throws(IOException::class)
    fun createImagePathUri(context: Context, fileName: String, relativePath: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is a MediaStore column that exists from Android 10 onward.
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
        }
        // insert returns null when the provider refuses the row, and that null becomes an
        // IOException naming the intended path.
        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore insert failed: $relativePath/$fileName")
    }

    /**
     * latLgt is [longitude, latitude]; the address goes into the image description.
     */
    @Throws(IOException::class)
    fun writeExif(context: Context, file: File, latLgt: Array<Double>, address: String?) {
        ExifInterface(file).apply {
            // setLatLong takes latitude first, so the pair is swapped: for [120.1, 30.5] it writes
            // latitude 30.5 and longitude 120.1.
            setLatLong(latLgt[1], latLgt[0])
            setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, address)
            // Nothing reaches the file until saveAttributes rewrites it.
            saveAttributes()
        }
    }

    /**
     * A copy of src with the watermark drawn at its bottom left; null for a null src.
     */
    fun createWaterMaskLeftBottom(src: Bitmap?, watermark: Bitmap): Bitmap? {
        if (src == null) {
            return null
        }
        // A Canvas needs a mutable bitmap, so the work is done on a mutable ARGB_8888 copy and src
        // itself is left unchanged.
        val newBitmap = src.copy(Bitmap.Config.ARGB_8888, true)
        // The watermark's top edge sits at src.height - watermark.height, e.g. 1000 - 200 = 800,
        // so its bottom meets the photo's bottom; a watermark taller than the photo gets a
        // negative offset and is cut off at the top.
        Canvas(newBitmap).drawBitmap(watermark, 0f, (src.height - watermark.height).toFloat(), null)
        return newBitmap
    }

    /**
     * drawToBitmap throws when the view has not been laid out yet.
     */
    fun bitmapFromView(view: View): Bitmap = view.drawToBitmap()
}
