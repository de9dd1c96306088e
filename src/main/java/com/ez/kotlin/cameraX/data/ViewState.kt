/*
 * Lists the four steps the camera screen moves through, from live capture to showing the result.
 */
package com.ez.kotlin.cameraX.data

/**
 * The screen's states: TAKING shows the live camera, LOCATING waits for the location, PROCESSING
 * waits for the caller's listener, PREVIEW shows the taken or picked image.
 */
enum class ViewState {
    TAKING,
    LOCATING,
    PROCESSING,
    PREVIEW
}
