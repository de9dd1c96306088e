package com.ez.kotlin.cameraX.data

/**
 * The caller's location result: shown on the mask as "longitude,latitude" and the address, and
 * written into the photo's EXIF.
 */
data class CurrentLocation(
    var longitude: Double,
    var latitude: Double,
    var formatAddress: String? = null
)
