/*
 * Wraps PictureSelector to shoot media, pick from the gallery and preview lists, all sharing one
 * colour style built from the app's primary colour and white. Capture and pick register callback
 * objects that hand the resulting files to the caller's lambda, optionally after Luban compression
 * through GlideEngine. A private helper also draws a text watermark onto a copy of a bitmap over a
 * dark translucent band in its lower-left corner.
 */
package com.ez.kotlin.cameraX.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import androidx.fragment.app.FragmentActivity
import com.ez.kotlin.cameraX.R
import com.luck.picture.lib.basic.PictureSelectionCameraModel
import com.luck.picture.lib.basic.PictureSelectionModel
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnExternalPreviewEventListener
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle
import java.io.File

fun Context.takeMedia(
    mode: Int,
    needCompress: Boolean = true,
    onResult: (File) -> Unit
): PictureSelectionCameraModel? {
    // Video capture is capped at 15 seconds, and the compression engine and result callback are
    // attached inside apply so the same model is returned.
    return PictureSelector.create(this)
        .openCamera(mode)
        .setRecordVideoMaxSecond(15)
        .apply {
            // With needCompress false no compression engine is set, so the selector's own default
            // handling applies.
            if (needCompress)
                setCompressEngine(GlideEngine.LubanCompress())
            forResult(GallerySingleResultCallBack(this@takeMedia, onResult))
        }
}

fun Context.pickMedia(
    mode: Int,
    isSingle: Boolean = true,
    isTakePhoto: Boolean = false,
    needCompress: Boolean = true,
    maxImgCount: Int = 9,
    maxVideoCount: Int = 9,
    onResult: (List<File>) -> Unit
): PictureSelectionModel {
    // The counts only matter in MULTIPLE mode; with isSingle true the selector returns at most one
    // file.
    return PictureSelector.create(this)
        .openGallery(mode)
        .isDisplayCamera(isTakePhoto)
        .setMaxSelectNum(maxImgCount)
        .setMaxVideoSelectNum(maxVideoCount)
        .setSelectorUIStyle(defaultStyle(this))
        .setSelectionMode(if (isSingle) SelectModeConfig.SINGLE else SelectModeConfig.MULTIPLE)
        .setImageEngine(GlideEngine.createGlideEngine())
        .apply {
            if (needCompress)
                setCompressEngine(GlideEngine.LubanCompress())
            forResult(GalleryResultCallBack(this@pickMedia, onResult))
        }
}


//pictureSelector默认样式
private fun defaultStyle(context: Context): PictureSelectorStyle {
    // Builds a fresh style on each call, so picking and previewing look the same without sharing a
    // mutable object.
    val selectorStyle = PictureSelectorStyle()
    // 标题栏背景色
    val colorPrimary: Int = context.resources.getColor(R.color.colorPrimary)
    val colorWhite: Int = Color.WHITE
    //标题栏样式
    val titleBarStyle = TitleBarStyle()

    titleBarStyle.titleBackgroundColor = colorPrimary
    selectorStyle.titleBarStyle = titleBarStyle
    // 底部导航栏背景色
    val bottomNavBarStyle = BottomNavBarStyle()
    // Turns off the count hint on the bottom bar's complete button.
    bottomNavBarStyle.isCompleteCountTips = false
    bottomNavBarStyle.bottomNarBarBackgroundColor = colorPrimary
    bottomNavBarStyle.bottomPreviewNarBarBackgroundColor = colorPrimary
    bottomNavBarStyle.bottomPreviewSelectTextColor = colorWhite
    selectorStyle.bottomBarStyle = bottomNavBarStyle
    // 设置选择样式
    val selectMainStyle = SelectMainStyle()
    selectMainStyle.previewSelectTextColor = colorWhite
    selectMainStyle.selectTextColor = colorWhite
    // The confirm label is set for both the picker and the preview screen, so they show the same
    // text.
    selectMainStyle.selectText = context.getString(R.string.finished_another)
    selectMainStyle.previewSelectText = context.getString(R.string.finished_another)
    selectorStyle.selectMainStyle = selectMainStyle
    return selectorStyle
}

fun List<LocalMedia>.openBrowser(context: FragmentActivity, pos: Int) {
    PictureSelector.create(context)
        .openPreview()
        .setSelectorUIStyle(defaultStyle(context))
        .isVideoPauseResumePlay(true)
        .setImageEngine(GlideEngine.createGlideEngine())
        .setExternalPreviewEventListener(object : OnExternalPreviewEventListener {
            // Delete and long-press are no-ops; returning false reports the long press as not
            // handled.
            override fun onPreviewDelete(position: Int) {}
            override fun onLongPressDownload(context: Context, media: LocalMedia): Boolean = false
        })
        .startActivityPreview(pos, false, ArrayList(this@openBrowser))
}

private fun createWatermarkBitmap(context: Context, src: Bitmap?, watermark: String): Bitmap? {
    // A null source gives null, so callers must handle a missing result.
    if (src == null) {
        return null
    }

    val w = src.width
    val h = src.height

    // Drawing onto a new ARGB_8888 bitmap leaves src unchanged.
    val newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) //复制图片
    val cv = Canvas(newBitmap)
    cv.drawBitmap(src, 0f, 0f, null)

    // For a 1080×1920 image: text wraps at 540 px, padding is 27 px and the text size is 45 px.
    val maxWidth = w / 2
    val topOffset = maxWidth / 20f

    val tp = TextPaint()
    tp.typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
    tp.color = context.resources.getColor(R.color.colorPrimary)
    tp.textSize = maxWidth / 12f
    tp.isAntiAlias = true

    val sl =
        StaticLayout.Builder.obtain(watermark, 0, watermark.length, tp, maxWidth).setIncludePad(true).build()
    // The layout's height lifts the text block so it ends at the bottom edge before the padding
    // shift.
    val baseY = h - sl.height.toFloat()
    // The band spans the wrapped width plus padding on both sides (594 px in the example) and
    // reaches from above the text down to the bottom edge.
    val rectF = RectF(0f, baseY - (topOffset * 2), maxWidth + (topOffset * 2), h.toFloat())
    //画个背景
    val paint = Paint()
    // Black with partial alpha, so the photo shows through behind the text.
    paint.color = Color.parseColor("#79000000")
    cv.drawRect(rectF, paint)
    // Moves the origin so StaticLayout, which draws from (0,0), lands inside the band, inset by
    // the padding.
    cv.translate(topOffset, baseY - topOffset)

    sl.draw(cv)

    cv.save()
    cv.restore()

    return newBitmap
}
