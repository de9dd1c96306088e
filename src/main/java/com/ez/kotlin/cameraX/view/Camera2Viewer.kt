/*
 * A FrameLayout that stacks a CameraX PreviewView, a hidden ImageView for the captured or picked
 * image, and an inflated focus overlay, with later children drawn above earlier ones. startCamera
 * has to run first: it waits for the ProcessCameraProvider, builds the preview, capture and
 * brightness-analysis use cases, binds them and installs touch handling, and the lateinit camera
 * fields it fills would throw if flash, capture or toggle methods ran earlier. A capture is the
 * preview view's own bitmap, optionally watermarked with the mask view, not an ImageCapture shot.
 * Confirming or saving writes that bitmap to a cache file, copies it into the shared Pictures
 * folder and passes it to the upload listener, while onStateChange switches which layers are
 * visible.
 */
package com.ez.kotlin.cameraX.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ez.kotlin.cameraX.R
import com.ez.kotlin.cameraX.data.OptionSetting
import com.ez.kotlin.cameraX.data.ViewState
import com.ez.kotlin.cameraX.listener.BrightnessAnalyzer
import com.ez.kotlin.cameraX.listener.CameraTouchManager
import com.ez.kotlin.cameraX.listener.EventListenerManager
import com.ez.kotlin.cameraX.utils.FileUtils
import com.ez.kotlin.cameraX.utils.IMG_TIME_FORMAT
import com.ez.kotlin.cameraX.utils.ImageUtils
import com.ez.kotlin.cameraX.utils.RATIO_16_9_VALUE
import com.ez.kotlin.cameraX.utils.RATIO_4_3_VALUE
import com.ez.kotlin.cameraX.utils.pickMedia
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.utils.ToastUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Camera2Viewer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    // 核心属性
    private val cameraPv: PreviewView
    /**
     * Comes from the inflated focus layout and is handed to every CameraTouchManager built in
     * onSetTouchListener.
     */
    private val focusView: FocusImageView
    private val resultPv: ImageView
    /**
     * Single thread that runs the brightness analyser; onDestroy shuts it down.
     */
    private val cameraExecutor: ExecutorService
    /**
     * Runs capture, processing and gallery coroutines on the main thread; once onDestroy cancels
     * it, later launches do not run.
     */
    private val mainScope = MainScope()

    init {
        cameraPv = PreviewView(context, attrs, defStyleAttr, defStyleRes)
        addView(cameraPv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        resultPv = ImageView(context, attrs, defStyleAttr, defStyleRes)
        addView(resultPv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        resultPv.visibility = View.GONE
        val focusFl = FrameLayout.inflate(context, R.layout.view_focus, null)
        addView(focusFl, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        focusView = focusFl.findViewById(R.id.focus_view)
        cameraPv.controller?.isPinchToZoomEnabled = true
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    // 外部注入参数
    private var maskView: ViewGroup? = null
    /**
     * Supplies the continuous-capture flag, folder and title names and the image description; a
     * null option disables continuous capture and puts "null" into the save path strings.
     */
    internal var option: OptionSetting? = null

    // 相机参数
    private lateinit var preview: Preview
    private lateinit var cameraInfo: CameraInfo
    private lateinit var imageCapture: ImageCapture
    private lateinit var imageAnalysis: ImageAnalysis
    /**
     * Written from the analyser thread and read by takePhoto to decide whether the torch is lit
     * before grabbing the frame.
     */
    private var isEnvironmentDark: Boolean = false
    private lateinit var cameraControl: CameraControl
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var cameraSelector: CameraSelector
    /**
     * Lens facing used by initCameraSelector; onCameraToggle swaps it between back and front.
     */
    private var mCameraSelectorInt: Int = CameraSelector.LENS_FACING_BACK

    // 图片状态
    var isGalleryPreview = false
        private set
    /**
     * When isGalleryPreview is true, onConfirmFinish processes this picked file directly instead
     * of saving the preview bitmap.
     */
    private var galleryFile: File? = null
    /**
     * Coordinates and address written as EXIF into the cache file; the address alone is ignored
     * when the coordinates are null.
     */
    private var locationInfo: Pair<DoubleArray?, String?>? = null
    /**
     * Last captured frame, possibly watermarked; onSaveAndProcess writes it to disk.
     */
    private var resultImg: Bitmap? = null

    // 监听器
    var onCameraOptionListener: OnCameraOptionListener? = null
    var onCameraStateChanged: OnCameraStateChangedListener? = null

    /**
     * Reads the view's size and display, so the view must be laid out and attached; display is
     * null on a detached view. Preview and capture share one selector and rotation so their
     * framing matches, and FALLBACK_RULE_AUTO lets CameraX use another ratio when the chosen one
     * is unsupported.
     */
    private fun initPreview() {
        val screenAspectRatio = aspectRatio(cameraPv.width, cameraPv.height)
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy(screenAspectRatio, AspectRatioStrategy.FALLBACK_RULE_AUTO))
            .build()
        val rotation = cameraPv.display.rotation
        preview = Preview.Builder()
            .setResolutionSelector(resolutionSelector)
            .setTargetRotation(rotation)
            .build().apply {
                setSurfaceProvider(cameraPv.surfaceProvider)
            }
        // A fresh instance always starts in FLASH_MODE_AUTO, so each rebuild, camera toggle
        // included, resets flash to auto without calling onFlashChanged.
        imageCapture = ImageCapture.Builder()
            .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
            .setResolutionSelector(resolutionSelector)
            .setTargetRotation(rotation)
            .build()
    }

    // 选择与预览宽高比最接近的比例（4:3 或 16:9）
    private fun aspectRatio(width: Int, height: Int): Int {
        // Taking max over min ignores orientation: 1080×1920 and 1920×1080 both give about 1.78,
        // the nearer ratio constant wins, and ties go to 4:3. A 0×0 view gives NaN, the comparison
        // is false and 16:9 is chosen.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    private fun initCameraSelector() {
        cameraSelector = CameraSelector.Builder().requireLensFacing(mCameraSelectorInt).build()
    }

    /**
     * KEEP_ONLY_LATEST drops frames while the analyser is busy, so brightness always reflects the
     * newest frame.
     */
    private fun initImageAnalysis() {
        imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .apply {
                // Analyser readings below 40 mark the environment as dark; the flag is overwritten
                // on every analysed frame.
                setAnalyzer(cameraExecutor, BrightnessAnalyzer {
                    isEnvironmentDark = it < 40
                })
            }
    }

    private fun bindCamera(owner: LifecycleOwner): Camera {
        // Clearing earlier bindings first lets onCameraToggle rebind new use cases without a
        // conflict; the returned Camera supplies the info and control used for touch, zoom and
        // torch.
        cameraProvider.unbindAll()
        return cameraProvider.bindToLifecycle(
            owner,
            cameraSelector,
            preview,
            imageCapture,
            imageAnalysis
        )
    }

    /**
     * Accepts a Bitmap or a File, since Glide loads Any. Skipping both caches makes a reused path
     * such as the overwritten temp.jpg reload fresh content. Glide loads asynchronously, but the
     * state switches to PREVIEW at once.
     */
    private fun onPreviewImage(img: Any?) {
        Glide.with(context)
            .load(img)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(resultPv)
        onStateChange(ViewState.PREVIEW)
    }

    // 图片逻辑相关方法
    private fun onResultProcess(cacheFile: File) {
        // The PROCESSING state keeps the result layer visible while the listener runs inside a
        // main-scope coroutine.
        onStateChange(ViewState.PROCESSING)
        mainScope.launch {
            // Without a listener the safe call yields null and the elvis gives false, so
            // processing counts as successful; only an explicit false from onProcessed returns to
            // PREVIEW.
            val isDealFailed = EventListenerManager.instance.onUpLoadListener?.onProcessed(cacheFile)?.not() ?: false
            if (isDealFailed) {
                onStateChange(ViewState.PREVIEW)
            } else {
                if (option?.isContinuousCapture == true) {
                    onResetCamera()
                } else {
                    onCameraOptionListener?.onFinish()
                }
            }
        }
    }

    /**
     * Returns to live capture and clears the gallery flag; galleryFile keeps its old value but is
     * no longer read.
     */
    fun onResetCamera() {
        onStateChange(ViewState.TAKING)
        isGalleryPreview = false
    }

    /**
     * For both null or empty paths and failed file resolution, the error goes to onError first,
     * and a toast is shown only when the listener is absent or returns false.
     */
    private fun onFileSelected(path: String?) {
        if (path.isNullOrEmpty()) {
            val isCustomProcessed = onCameraOptionListener?.onError(CameraException(CameraException.SEL_FILE_PATH_EMPTY, "file empty")) ?: false
            if (!isCustomProcessed) {
                ToastUtils.showToast(context, context.getString(R.string.tip_img_decode_failed))
            }
        } else {
            val file = if (PictureMimeType.isContent(path)) {
                FileUtils.fileFromUri(context, Uri.parse(path))
            } else {
                File(path)
            }
            if (file != null) {
                galleryFile = file
                isGalleryPreview = true
                onPreviewImage(file)
            } else {
                val isCustomProcessed = onCameraOptionListener?.onError(CameraException(CameraException.SEL_FILE_DECODE_FAILED, "file decode failed")) ?: false
                if (!isCustomProcessed) {
                    ToastUtils.showToast(context, context.getString(R.string.tip_img_decode_failed))
                }
            }
        }
    }

    /**
     * Both confirm and local save copy the image into Pictures/folder/title; the flag only picks
     * what follows. Only IOException is caught, and if the copy fails after the cache file exists,
     * the flow still goes on to the toast or to processing.
     */
    private fun onSaveAndProcess(context: AppCompatActivity, isLocalSave: Boolean) {
        var cacheFile: File? = null
        // For folder "F" and title "T" this gives "/F/T", which is used both in the save path and
        // in the toast.
        val pathFolder = "/${option?.folderName}/${option?.titleName}"
        try {
            cacheFile = getCacheFiles(context, resultImg)
            @SuppressLint("SimpleDateFormat") val timeStr = SimpleDateFormat(IMG_TIME_FORMAT, Locale.getDefault()).format(Date())
            val filePath = Environment.DIRECTORY_PICTURES + pathFolder
            // Title "T" with description "d" gives "T_d_<time>"; an empty description gives
            // "T_<time>".
            val fileName = "${option?.titleName}${if (option?.imageDes.isNullOrEmpty()) "" else "_${option?.imageDes}"}" + "_" + timeStr
            val savedUri = ImageUtils.createImagePathUri(context, fileName, filePath)
            FileUtils.copy(FileInputStream(cacheFile), context.contentResolver.openOutputStream(savedUri))
        } catch (error: IOException) {
            val isCustomProcessed = onCameraOptionListener?.onError(CameraException(CameraException.FILE_SAVE_FAILED, error.message)) ?: false
            if (!isCustomProcessed) {
                ToastUtils.showToast(context, context.getString(R.string.tip_local_save_failed))
            }
        }
        // Continuous local saves go straight back to TAKING; otherwise the view stays in preview.
        cacheFile?.let {
            if (isLocalSave) {
                ToastUtils.showToast(context, String.format(context.getString(R.string.local_save_format), pathFolder))
                if (option?.isContinuousCapture == true) {
                    onResetCamera()
                }
            } else {
                onResultProcess(it)
            }
        }
    }

    private fun getCacheFiles(context: AppCompatActivity, resultImg: Bitmap?): File {
        // A fixed name, so each save overwrites the previous temp image in the app cache
        // directory.
        val cacheFile = File(context.cacheDir.absolutePath, "temp.jpg")
        FileUtils.saveBitmap(resultImg, cacheFile)
        locationInfo?.let {
            val latLgt = it.first
            val address = it.second
            latLgt?.let { latLng ->
                ImageUtils.writeExif(context, cacheFile, latLng.toTypedArray(), address)
            }
        }
        return cacheFile
    }

    fun startCamera(owner: LifecycleOwner) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, where get() returns immediately because the
        // future has completed. Use cases must exist before binding, and the touch listener needs
        // the bound camera's info and control.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            initPreview()
            initCameraSelector()
            initImageAnalysis()
            val camera = bindCamera(owner)
            cameraInfo = camera.cameraInfo
            cameraControl = camera.cameraControl
            onSetTouchListener()
        }, ContextCompat.getMainExecutor(context))
    }

    fun takePhoto() {
        // 自动闪光且环境较暗时，先开手电筒补光再截取预览画面
        val isFlashAutoOpen = imageCapture.flashMode == ImageCapture.FLASH_MODE_AUTO && isEnvironmentDark
        // The torch is lit and the preview frame grabbed one second later; the main thread is not
        // blocked meanwhile. Without the torch the frame is grabbed at once. With FLASH_MODE_ON
        // the torch is already on from onFlashToggle.
        mainScope.launch(Dispatchers.Main.immediate) {
            // isFlashAutoOpen is fixed when takePhoto is called, so later flash or brightness
            // changes do not affect this capture.
            if (isFlashAutoOpen) {
                cameraControl.enableTorch(true)
                delay(1000)
            }
            // Without a mask view, the frame is taken as it is, without a watermark.
            maskView?.run {
                // The mask view is rendered to a bitmap and drawn at the bottom left of the
                // preview frame.
                resultImg = ImageUtils.createWaterMaskLeftBottom(
                    cameraPv.bitmap,
                    ImageUtils.bitmapFromView(this)
                )
            } ?: run {
                resultImg = cameraPv.bitmap
            }
            // PreviewView returns a null bitmap until a frame is shown, in which case resultImg
            // becomes null.
            onPreviewImage(resultImg)
            // Only an auto-lit torch is switched off here; in FLASH_MODE_ON it stays on.
            if (isFlashAutoOpen) {
                cameraControl.enableTorch(false)
            }
        }
    }

    fun onStateChange(viewState: ViewState) {
        val isTaking = viewState == ViewState.TAKING
        // TAKING and LOCATING show the camera and mask, PREVIEW and PROCESSING show the result
        // layer, and any other state hides all three.
        maskView?.visibility = if (isTaking || viewState == ViewState.LOCATING) View.VISIBLE else View.GONE
        cameraPv.visibility = if (isTaking || viewState == ViewState.LOCATING) View.VISIBLE else View.GONE
        val isPreview = viewState == ViewState.PREVIEW
        resultPv.visibility = if (isPreview || viewState == ViewState.PROCESSING) View.VISIBLE else View.GONE
        // The listener is told of every state, including repeats of the current one.
        onCameraStateChanged?.onChanged(viewState)
    }

    fun onConfirmFinish(context: AppCompatActivity) {
        // A picked image skips saving and goes straight to processing; if galleryFile is null,
        // nothing happens.
        if (isGalleryPreview) {
            galleryFile?.let {
                onResultProcess(it)
            }
        } else {
            onSaveAndProcess(context, false)
        }
    }

    fun onLocalSave(context: AppCompatActivity) {
        onSaveAndProcess(context, true)
    }

    fun onSaveLocationInfo(locationInfo: Pair<DoubleArray?, String?>? = null) {
        this.locationInfo = locationInfo
    }

    fun onBuildOption(option: OptionSetting? = null) {
        this.option = option
    }

    fun onBindMaskView(maskView: ViewGroup? = null) {
        this.maskView = maskView
    }

    fun onFlashToggle() {
        // Cycles AUTO to ON to OFF and back to AUTO. Because capture reads the preview bitmap, ON
        // keeps the torch lit continuously, OFF turns it off, and AUTO leaves it to takePhoto.
        when (imageCapture.flashMode) {
            ImageCapture.FLASH_MODE_AUTO -> {
                imageCapture.flashMode = ImageCapture.FLASH_MODE_ON
                cameraControl.enableTorch(true)
                onCameraOptionListener?.onFlashChanged(ImageCapture.FLASH_MODE_ON)
            }
            ImageCapture.FLASH_MODE_ON -> {
                imageCapture.flashMode = ImageCapture.FLASH_MODE_OFF
                cameraControl.enableTorch(false)
                onCameraOptionListener?.onFlashChanged(ImageCapture.FLASH_MODE_OFF)
            }
            ImageCapture.FLASH_MODE_OFF -> {
                imageCapture.flashMode = ImageCapture.FLASH_MODE_AUTO
                onCameraOptionListener?.onFlashChanged(ImageCapture.FLASH_MODE_AUTO)
            }
        }
    }

    fun onCameraToggle(owner: LifecycleOwner) {
        // Only the two lens values swap. The use cases are then rebuilt against the new selector
        // and rebound, and focus, zoom and torch follow the new camera.
        when (mCameraSelectorInt) {
            // Any other lens value is left unchanged, and the same camera is rebound.
            CameraSelector.LENS_FACING_BACK -> mCameraSelectorInt = CameraSelector.LENS_FACING_FRONT
            CameraSelector.LENS_FACING_FRONT -> mCameraSelectorInt = CameraSelector.LENS_FACING_BACK
        }
        // The listener hears the new lens before rebinding, so it is notified even if binding then
        // throws.
        onCameraOptionListener?.onCameraChanged(mCameraSelectorInt)
        initPreview()
        initCameraSelector()
        initImageAnalysis()
        val camera = bindCamera(owner)
        cameraInfo = camera.cameraInfo
        cameraControl = camera.cameraControl
        onSetTouchListener()
    }

    fun onGallerySel() {
        if (EventListenerManager.instance.onGallerySelListener == null) {
            // 直接使用Kts调用：图片列表
            context.pickMedia(SelectMimeType.ofImage()) {
                // Only the first picked item's path is used.
                onFileSelected(it.first().path)
            }
        } else {
            // The custom listener supplies a path from a coroutine; null or empty goes to the
            // error branch of onFileSelected.
            mainScope.launch {
                val path = EventListenerManager.instance.onGallerySelListener?.onGallerySel()
                onFileSelected(path)
            }
        }
    }

    // 点击事件
    @SuppressLint("ClickableViewAccessibility")
    fun onSetTouchListener() {
        // Rebuilt after every bind, so focus taps and zoom use the current camera's control and
        // zoom state.
        cameraPv.setOnTouchListener(
            CameraTouchManager(context, focusView, cameraControl, cameraPv.meteringPointFactory, cameraInfo.zoomState)
        )
    }

    fun onDestroy() {
        // Stops the thread running the brightness analyser, and the pending coroutines.
        cameraExecutor.shutdown()
        // Camera unbinding is left to the lifecycle owner passed to bindToLifecycle.
        mainScope.cancel()
    }
}
