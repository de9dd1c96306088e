/*
 * A suspend hook through which the caller supplies its own gallery choice.
 */
package com.ez.kotlin.cameraX.listener

/**
 * The caller's own gallery, in place of the built-in picker: the chosen image's path or content
 * uri, or null.
 */
interface OnGallerySelListener {
    suspend fun onGallerySel(): String?
}
