/*
 * Writes bitmaps to disk and copies streams, including turning a content uri into a local cache
 * file. fileFromUri does its copying through copy, and every failure surfaces either as an
 * IOException or, in fileFromUri, as a null result.
 */
package com.ez.kotlin.cameraX.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileUtils {

    /**
     * Writes the bitmap as a JPEG; no bitmap, or a failed write, throws IOException.
     */
    @Throws(IOException::class)
    fun saveBitmap(bitmap: Bitmap?, file: File) {
        if (bitmap == null) {
            throw IOException("no bitmap to save")
        }
        FileOutputStream(file).use {
            // Quality 100 is the highest JPEG setting, and compress reports failure by returning
            // false rather than throwing, so that false is turned into an exception here.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)) {
                throw IOException("JPEG compress failed: $file")
            }
        }
    }

    /**
     * Copies input to output and closes both; a null output throws IOException.
     */
    @Throws(IOException::class)
    fun copy(input: InputStream, output: OutputStream?) {
        // The output is closed before the input because its use block sits inside the input's; a
        // null output throws inside input.use, so the input is still closed.
        input.use { src ->
            (output ?: throw IOException("no output stream")).use { src.copyTo(it) }
        }
    }

    /**
     * The uri's bytes in a new cache file, or null when they can't be read.
     */
    fun fileFromUri(context: Context, uri: Uri): File? {
        return try {
            // openInputStream can return null, which ends here with null before any temp file is
            // created.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            // createTempFile picks a new unique name in the cache dir, so repeated picks never
            // overwrite one another.
            File.createTempFile("gallery_", ".jpg", context.cacheDir).also {
                copy(input, FileOutputStream(it))
            }
        } catch (e: IOException) {
            // A stream that throws while being read, such as an unreadable uri, also comes back as
            // null.
            null
        }
    }
}
