/*
 * Keeps three nullable listener slots that callers share through one lazily built singleton, whose
 * synchronized creation gives every thread the same instance.
 */
package com.ez.kotlin.cameraX.listener

class EventListenerManager {

    var onUpLoadListener: OnResultProcessListener? = null
    var locationListener: OnLocationFinished? = null
    var onGallerySelListener: OnGallerySelListener? = null

    companion object {

        val instance: EventListenerManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { EventListenerManager() }

    }
}
