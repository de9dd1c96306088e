/*
 * Measures how bright each camera frame is by averaging every byte of its first plane, then hands
 * the mean to a callback and releases the frame.
 */
package com.ez.kotlin.cameraX.listener

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * Passes each frame's mean luma (its Y plane, 0-255) to listener, then closes the frame.
 */
class BrightnessAnalyzer(private val listener: (Double) -> Unit) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy) {
        val buffer = image.planes[0].buffer
        var sum = 0L
        val size = buffer.remaining()
        while (buffer.hasRemaining()) {
            // Kotlin bytes are signed, so masking with 0xFF reads -1 as 255 and keeps each sample
            // in 0-255.
            sum += buffer.get().toInt() and 0xFF
        }
        listener(sum.toDouble() / size)
        image.close()
    }
}
