/*
 * A focus indicator that is placed and coloured from code, with a single delayed hide shared by
 * every round of focusing.
 */
package com.ez.kotlin.cameraX.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * The focus mark: startFocus shows it centred on the touched point, the outcome colours it green
 * or red, and then it hides.
 */
class FocusImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    /**
     * One Runnable instance is reused so that removeCallbacks can find and cancel it.
     */
    private val hide = Runnable { visibility = View.GONE }

    fun startFocus(point: Point) {
        // Cancels a hide still pending from the previous focus, so that it cannot hide this one
        // early.
        removeCallbacks(hide)
        // The layoutParams size is used for centring: a view 60 wide at point.x 100 gets
        // translationX 70, which puts its centre on the touch.
        translationX = point.x - layoutParams.width / 2f
        translationY = point.y - layoutParams.height / 2f
        setBackgroundColor(0x80FFFFFF.toInt())
        visibility = View.VISIBLE
    }

    fun onFocusSuccess() = onFocusEnd(0x8000C853.toInt())

    fun onFocusFailed() = onFocusEnd(0x80D50000.toInt())

    private fun onFocusEnd(color: Int) {
        setBackgroundColor(color)
        // The outcome colour stays for 500 ms before the view is hidden.
        postDelayed(hide, 500)
    }
}
