/*
 * Repeats an action on the main looper against absolute uptime deadlines, and keeps the pending
 * Runnable so that shutDown can cancel it.
 */
package com.ez.kotlin.cameraX.utils

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Runs an action on the main thread at fixed times. Each run is planned from the first one, so
 * late runs do not push the later ones back.
 */
class PreciseTimer {

    private val handler = Handler(Looper.getMainLooper())
    private var task: Runnable? = null

    fun startMultiTimer(delay: Long, period: Long, action: () -> Unit) {
        // Deadlines are counted in uptimeMillis, the clock that postAtTime uses.
        var next = SystemClock.uptimeMillis() + delay
        task = object : Runnable {
            override fun run() {
                action()
                // The period is added to the planned time, not to the current time: with a period
                // of 1000, a run that starts 30 ms late at 1030 still plans the next one for 2000.
                next += period
                handler.postAtTime(this, next)
            }
        }.also { handler.postAtTime(it, next) }
    }

    fun shutDown() {
        // Removing the Runnable drops its pending post, so the action does not run again.
        task?.let { handler.removeCallbacks(it) }
        task = null
    }
}
