/*
 * Starts the camera screen after storing the caller's callbacks in the shared EventListenerManager
 * singleton and adjusting the option flags to match which callbacks were given. The options travel
 * to CameraXActivity as a JSON extra. The callbacks stay in the singleton for that screen to read,
 * so they must be assigned before startActivity.
 */
package com.ez.kotlin.cameraX.utils

import android.app.Activity
import android.content.Intent
import com.ez.kotlin.cameraX.CameraXActivity
import com.ez.kotlin.cameraX.data.OptionSetting
import com.ez.kotlin.cameraX.listener.EventListenerManager
import com.ez.kotlin.cameraX.listener.OnGallerySelListener
import com.ez.kotlin.cameraX.listener.OnLocationFinished
import com.ez.kotlin.cameraX.listener.OnResultProcessListener
import com.google.gson.Gson

/**
 * Aspect ratios expressed as long side over short side, e.g. 4/3 ≈ 1.333 and 16/9 ≈ 1.778.
 */
const val RATIO_4_3_VALUE = 4.0 / 3.0
const val RATIO_16_9_VALUE = 16.0 / 9.0

const val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
const val IMG_TIME_FORMAT = "yyyyMMdd_HHmmss"

/*** 启动相机拍照页面（集成相册、位置信息、结果处理）
@param cameraEvent 相机配置参数
@param isForceLocation 是否强制获取位置信息（默认false）
@param onGallerySelListener 相册选择结果回调（无相册功能可传null）
@param locationListener 位置信息获取回调（无需位置可传null）
@param onResultProcessListener 照片处理完成回调（无需处理结果可传null） */
fun Activity.openCamera(
    cameraEvent: OptionSetting?,
    isForceLocation: Boolean = false,
    onGallerySelListener: OnGallerySelListener? = null,/*相册选择回调*/
    locationListener: OnLocationFinished? = null,/*获取位置信息回调*/
    onResultProcessListener: OnResultProcessListener? = null/*图片处理结果处理*/
) {
    // Each call overwrites these singleton slots, including with null, so callbacks from an
    // earlier launch are replaced.
    EventListenerManager.instance.locationListener = locationListener
    EventListenerManager.instance.onUpLoadListener = onResultProcessListener
    EventListenerManager.instance.onGallerySelListener = onGallerySelListener
    // A gallery listener only switches the gallery on; passing null leaves whatever
    // isGalleryEnable the options already had.
    if (null != onGallerySelListener)
        cameraEvent?.isGalleryEnable = true
    // Forcing location needs a listener: isForceLocation = true with a null locationListener still
    // yields false.
    cameraEvent?.isForceLocationMask = isForceLocation && null != locationListener
    cameraEvent?.isLocationMask = null != locationListener

    val intent = Intent(this, CameraXActivity::class.java).apply {
        // The key is the simple class name "OptionSetting", so the receiving screen must read the
        // extra under that same name.
        putExtra(
            OptionSetting::class.simpleName,
            Gson().toJson(cameraEvent)
        )
    }
    startActivity(intent)
}

/*** 启动相机拍照页面（集成位置信息获取、结果处理的简化版本，无相册功能）
@param optionSetting 相机配置参数
@param locationListener 位置信息获取回调（无需位置可传null，默认null）
@param onResultProcessListener 照片处理完成回调（无需结果处理可传null，默认null） */
fun Activity.openCamera(
    optionSetting: OptionSetting?,
    locationListener: OnLocationFinished? = null,
    onResultProcessListener: OnResultProcessListener? = null,/*图片处理结果处理*/
) {
    EventListenerManager.instance.locationListener = locationListener
    EventListenerManager.instance.onUpLoadListener = onResultProcessListener
    // Unlike the full overload, this one leaves isGalleryEnable and isForceLocationMask as the
    // caller set them.
    optionSetting?.isLocationMask = null != locationListener
    val intent = Intent(this, CameraXActivity::class.java).apply {
        putExtra(
            OptionSetting::class.simpleName,
            Gson().toJson(optionSetting)
        )
    }
    startActivity(intent)
}

/*** 启动相机拍照页面（最简版本，仅需结果处理，无位置信息）
@param optionSetting 相机配置参数
@param onResultProcessListener 照片处理完成回调（无需结果处理可传null，默认null） */
fun Activity.openCamera(
    optionSetting: OptionSetting?,
    onResultProcessListener: OnResultProcessListener? = null
) {
    // Naming locationListener selects the three-parameter overload rather than recursing into this
    // one.
    openCamera(
        optionSetting = optionSetting,
        locationListener = null,
        onResultProcessListener = onResultProcessListener
    )
}
