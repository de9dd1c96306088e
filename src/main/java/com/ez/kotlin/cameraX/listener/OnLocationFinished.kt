/*
 * A suspend hook through which the caller supplies the current location before the mask shows it.
 */
package com.ez.kotlin.cameraX.listener

import com.ez.kotlin.cameraX.data.CurrentLocation

/**
 * The caller's location lookup; null leaves the mask without a location, and a
 * TimeoutCancellationException counts as a failed lookup.
 */
interface OnLocationFinished {
    suspend fun onLocationFinished(): CurrentLocation?
}
