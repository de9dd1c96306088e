/*
 * A suspend hook that receives the final image file and decides whether the screen stays open.
 */
package com.ez.kotlin.cameraX.listener

import java.io.File

/**
 * The caller's handling of the saved or picked image: false keeps the preview, true or null
 * finishes the screen (or, with continuous capture, returns to taking).
 */
interface OnResultProcessListener {
    suspend fun onProcessed(file: File): Boolean?
}
