/*
 * Holds capture options as mutable fields whose defaults turn gallery, continuous capture and both
 * location masks off but keep the title command shown.
 */
package com.ez.kotlin.cameraX.data

import androidx.annotation.DrawableRes

data class OptionSetting(
    var titleName: String? = null,
    var folderName: String? = null,
    var imageDes: String? = "",
    var isGalleryEnable: Boolean = false,
    var isContinuousCapture: Boolean = false,
    var isLocationMask: Boolean = false,
    var isForceLocationMask: Boolean = false,
    @DrawableRes var maskBg: Int? = null,
    var isShowTitleCommand: Boolean = true
)
