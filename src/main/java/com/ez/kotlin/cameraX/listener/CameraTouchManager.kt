/*
 * Turns touches on a camera preview into CameraX zoom and focus requests. Every touch event goes
 * through onTouch to a pinch detector and, while no pinch runs, to a gesture detector; their
 * listeners send pinches to zoom, single taps to click and double taps to doubleClick. Zooming
 * reads the current ratio from the shared zoomState LiveData and does nothing while it holds no
 * value. Tap focus drives the FocusImageView: it starts the animation at once and reports success
 * or failure when the camera's result arrives.
 */
package com.ez.kotlin.cameraX.listener

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import androidx.camera.core.CameraControl
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.ZoomState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData

import com.ez.kotlin.cameraX.view.FocusImageView

import java.util.concurrent.TimeUnit

class CameraTouchManager(
    val context: Context,
    val focusView: FocusImageView,
    val cameraControl: CameraControl,
    val factory: MeteringPointFactory,
    val zoomState: LiveData<ZoomState>
) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        mScaleGestureDetector.onTouchEvent(event)
        // Taps and long presses are only handled while no pinch is in progress
        if (!mScaleGestureDetector.isInProgress) {
            mGestureDetector.onTouchEvent(event)
        }
        // Consuming every event keeps the touch stream coming to this listener, since both
        // detectors need the full down, move and up sequence.
        return true
    }

    var onScaleGestureListener: ScaleGestureDetector.OnScaleGestureListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // scaleFactor is relative to the previous scale event, so each step multiplies the
            // current ratio, e.g. ratio 2.0 with factor 1.1 asks for 2.2.
            zoom(detector.scaleFactor)
            return true
        }
    }

    var onGestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            longClick(e.x, e.y)
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            click(e.x, e.y)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            doubleClick(e.x, e.y)
            return true
        }
    }

    /**
     * These detectors must be declared after the listener properties, because Kotlin runs
     * initializers in order and an earlier declaration would hand them listeners that are still
     * null.
     */
    private val mGestureDetector: GestureDetector = GestureDetector(context, onGestureListener)
    private val mScaleGestureDetector: ScaleGestureDetector = ScaleGestureDetector(context, onScaleGestureListener)

    fun zoom(delta: Float) {
        zoomState.value?.let { zoom ->
            cameraControl.setZoomRatio(zoom.zoomRatio * delta)
        }
    }

    fun click(x: Float, y: Float) {
        // The factory maps view pixels to a normalized camera point, so x and y must be in the
        // coordinate space the factory was built for.
        val focusPoint: MeteringPoint = factory.createPoint(x, y)
        val focusAction = FocusMeteringAction.Builder(
            focusPoint,
            FocusMeteringAction.FLAG_AF
        ).setAutoCancelDuration(3, TimeUnit.SECONDS)
            .build()
        focusView.startFocus(Point(x.toInt(), y.toInt()))
        val future = cameraControl.startFocusAndMetering(focusAction)
        // The result is delivered on the main thread because the callback updates focusView; any
        // exception from get, including a cancelled request, is shown as a failed focus.
        future.addListener({
            try {
                val result = future.get()
                if (result.isFocusSuccessful) {
                    focusView.onFocusSuccess()
                } else {
                    focusView.onFocusFailed()
                }
            } catch (e: Exception) {
                focusView.onFocusFailed()
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun longClick(x: Float, y: Float) {}

    // Toggles between no zoom and half of the linear zoom range
    fun doubleClick(x: Float, y: Float) {
        zoomState.value?.let { zoom ->
            if (zoom.zoomRatio > zoom.minZoomRatio) {
                cameraControl.setLinearZoom(0f)
            } else {
                cameraControl.setLinearZoom(0.5f)
            }
        }
    }
}
