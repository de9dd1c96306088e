/*
 * Callbacks a camera view uses to report lens and flash changes, finishing and errors to its host.
 */
package com.ez.kotlin.cameraX.view

interface OnCameraOptionListener {
    fun onCameraChanged(lensFacing: Int)

    fun onFlashChanged(flashState: Int)

    fun onFinish()

    /**
     * True means the error is handled, so no default toast is shown.
     */
    fun onError(error: CameraException): Boolean
}
