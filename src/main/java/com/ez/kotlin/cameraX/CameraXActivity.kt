/*
 * Runs a camera screen in which the camera view moves through states such as LOCATING, TAKING,
 * PROCESSING and PREVIEW, and this activity shows or hides the matching buttons, mask and spinner
 * for each state. Options arrive as a JSON extra keyed by the OptionSetting class's simple name
 * and are parsed with Gson, with built-in defaults when the extra is absent. onInit fixes the
 * order: options go to the camera view, then the listeners are attached, the starting state is
 * chosen and the camera starts after layout. A coroutine location lookup can fill the coordinate
 * and address overlay and hands it to the camera view, while a timer keeps the clock text current
 * until onDestroy.
 */
package com.ez.kotlin.cameraX

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageCapture
import androidx.core.view.isVisible
import com.ez.kotlin.cameraX.data.OptionSetting
import com.ez.kotlin.cameraX.data.ViewState
import com.ez.kotlin.cameraX.databinding.ActivityCameraPreviewBinding
import com.ez.kotlin.cameraX.listener.EventListenerManager
import com.ez.kotlin.cameraX.utils.PreciseTimer
import com.ez.kotlin.cameraX.utils.TIME_FORMAT
import com.ez.kotlin.cameraX.view.CameraException
import com.ez.kotlin.cameraX.view.OnCameraOptionListener
import com.ez.kotlin.cameraX.view.OnCameraStateChangedListener
import com.google.gson.Gson
import com.luck.picture.lib.utils.ToastUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 基于 CameraX 的相机
 */
class CameraXActivity : AppCompatActivity() {

    private lateinit var mBinding: ActivityCameraPreviewBinding

    /**
     * Holds longitude at index 0 and latitude at index 1, and is set only when a location result
     * arrives; otherwise it stays null.
     */
    private var latlgt: DoubleArray? = null

    /**
     * Formatted address from the latest location result, or null until one arrives.
     */
    private var address: String? = null

    /**
     * Drives the on-screen clock and is shut down in onDestroy.
     */
    private var preciseTimer: PreciseTimer? = null
    /**
     * Runs the location coroutine on the main thread, so the view updates inside it need no thread
     * switch.
     */
    private val mainScope = MainScope()
    /**
     * Assigned in onInit before any other read, including the one in refreshLocation's timeout
     * handler.
     */
    private lateinit var option: OptionSetting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityCameraPreviewBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        onInit()
        onSetClick()
    }

    private fun onInit() {
        val json = intent.getStringExtra(OptionSetting::class.simpleName)
        // Gson returns null for a null JSON string, so starting without the extra uses these
        // defaults, with the app name in both text fields.
        option = Gson().fromJson(json, OptionSetting::class.java) ?: OptionSetting(
            getString(R.string.app_name),
            getString(R.string.app_name),
            null,
            true,
            false,
            false,
            false,
            null,
            false
        )
        // The camera view gets the options before any state change or startCamera call below.
        mBinding.cameraCv.onBuildOption(option)
        // Listeners are attached ahead of the first onStateChange call below.
        onCameraStateChange()
        with(mBinding) {
            topTitleTv.text = option.titleName
            cameraCv.onBindMaskView(maskCl)
            option.maskBg?.let { bg ->
                maskCl.setBackgroundResource(bg)
            }
            galleryIv.isVisible = option.isGalleryEnable
        }
        when {
            // 未设置位置信息
            !option.isLocationMask -> {
                // 强制显示位置
                if (option.isForceLocationMask) {
                    // 强制刷新位置
                    refreshLocation()
                } else {
                    // 不加载位置
                    mBinding.cameraCv.onStateChange(ViewState.TAKING)
                }
            }
            // 加载位置,并展示
            else -> refreshLocation()
        }
        // Posted to the view, so the camera starts once the view is attached: startCamera's
        // listener reads the preview's display.
        mBinding.cameraCv.post { mBinding.cameraCv.startCamera(this) }
        // 字体设置
        onFontSet()
        // Runs after topTitleTv took option.titleName, so both titles show the same text.
        mBinding.titleTv.text = mBinding.topTitleTv.text
        preciseTimer = PreciseTimer().apply {
            startMultiTimer(0L, 1000L) {
                // A new SimpleDateFormat with the device locale formats the current time on each
                // tick.
                mBinding.timeTv.text = SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(Date())
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onSetClick() {
        with(mBinding) {
            backIv.setOnClickListener { onBackPressed() }
            galleryIv.setOnClickListener { cameraCv.onGallerySel() }
            takeIb.setOnClickListener { cameraCv.takePhoto() }
            cancelIb.setOnClickListener { cameraCv.onResetCamera() }
            confirmIb.setOnClickListener { cameraCv.onConfirmFinish(this@CameraXActivity) }
            localBt.setOnClickListener { cameraCv.onLocalSave(this@CameraXActivity) }
            flashIb.setOnClickListener { cameraCv.onFlashToggle() }
            changeIb.setOnClickListener { cameraCv.onCameraToggle(this@CameraXActivity) }
        }
    }

    /**
     * 状态监听
     */
    private fun onCameraStateChange() {
        mBinding.cameraCv.onCameraStateChanged = object : OnCameraStateChangedListener {
            override fun onChanged(viewState: ViewState) = with(mBinding) {
                // The spinner shows only in LOCATING or PROCESSING; INVISIBLE rather than GONE
                // keeps its layout space.
                val loading = viewState == ViewState.LOCATING || viewState == ViewState.PROCESSING
                loadingPb.visibility = if (loading) View.VISIBLE else View.INVISIBLE
                val taking = (viewState == ViewState.TAKING)
                takeIb.visibility = if (taking) View.VISIBLE else View.INVISIBLE
                // For example, LOCATING shows the spinner and mask but hides shutter, flash and
                // lens switch, while PREVIEW hides the mask and shows cancel, save and confirm.
                val maskVisible = (taking || viewState == ViewState.LOCATING)
                maskCl.isVisible = maskVisible
                flashIb.isVisible = taking
                changeIb.isVisible = taking
                // 预览
                val preview = (viewState == ViewState.PREVIEW)
                val previewVisibility = if (preview) View.VISIBLE else View.INVISIBLE
                cancelIb.visibility = previewVisibility
                localBt.visibility = previewVisibility
                // 图库预览
                val galleryPreview = cameraCv.isGalleryPreview
                localBt.isEnabled = !galleryPreview
                localBt.alpha = if (galleryPreview) 0.5f else 1f
                confirmIb.visibility = previewVisibility
            }
        }
        mBinding.cameraCv.onCameraOptionListener = object : OnCameraOptionListener {

            // A lens change needs no UI update here.
            override fun onCameraChanged(lensFacing: Int) {

            }

            override fun onFlashChanged(flashState: Int) {
                // Any flash mode other than ON or OFF, such as auto, gets the auto icon.
                mBinding.flashIb.setImageResource(
                    when (flashState) {
                        ImageCapture.FLASH_MODE_ON -> R.drawable.ic_flash_open
                        ImageCapture.FLASH_MODE_OFF -> R.drawable.ic_flash_close
                        else -> R.drawable.ic_flash_auto
                    }
                )
            }

            override fun onFinish() {
                finish()
            }

            override fun onError(error: CameraException): Boolean {
                return false
            }
        }
    }

    /**
     * 获取地址信息
     */
    private fun refreshLocation() {
        // Set before the coroutine starts, so the spinner and mask show for the whole lookup.
        mBinding.cameraCv.onStateChange(ViewState.LOCATING)
        mainScope.launch {
            try {
                // With no listener registered or a null result, this block is skipped and the
                // state still moves to TAKING with no location overlay.
                EventListenerManager.instance.locationListener?.onLocationFinished()?.also { currentLocation ->
                    latlgt = doubleArrayOf(
                        currentLocation.longitude,
                        currentLocation.latitude
                    )
                    mBinding.lgtdLttdIv.visibility = View.VISIBLE
                    mBinding.lgtdLttdTv.run {
                        // Prints longitude then latitude to six decimals, e.g.
                        // 120.500000,30.250000.
                        text = String.format(Locale.getDefault(), "%.6f,%.6f", latlgt!![0], latlgt!![1])
                        visibility = View.VISIBLE
                    }
                    address = currentLocation.formatAddress
                    mBinding.addressIv.visibility = View.VISIBLE
                    mBinding.addressTv.run {
                        text = address
                        visibility = View.VISIBLE
                    }
                    //保存参数
                    mBinding.cameraCv.onSaveLocationInfo(Pair(latlgt, address))
                }
                mBinding.cameraCv.onStateChange(ViewState.TAKING)
            } catch (e: TimeoutCancellationException) { //定位超时
                ToastUtils.showToast(this@CameraXActivity, getString(R.string.tip_location_failed))
                if (!option.isForceLocationMask) {
                    mBinding.cameraCv.onStateChange(ViewState.TAKING)
                }
            }
        }
    }

    /**
     * 字体设置
     */
    private fun onFontSet() {
        // weatherTv gets the font too, though nothing here sets its text.
        val typeFace = Typeface.createFromAsset(assets, "font_fzss.ttf")
        with(mBinding) {
            titleTv.typeface = typeFace
            lgtdLttdTv.typeface = typeFace
            addressTv.typeface = typeFace
            timeTv.typeface = typeFace
            weatherTv.typeface = typeFace
        }
    }

    override fun onDestroy() {
        // The camera view, timer and coroutines are all released before super.onDestroy.
        mBinding.cameraCv.onDestroy()
        preciseTimer?.shutDown()
        // Cancels a location lookup still pending, so it no longer updates the views.
        mainScope.cancel()
        super.onDestroy()
    }
}
