/*
 * Adapts PictureSelector's result callback into plain File lambdas, one for many items and one for
 * a single item, and resolves each LocalMedia through toFile.
 */
package com.ez.kotlin.cameraX.utils

import android.content.Context
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import java.io.File

/**
 * Hands all the chosen media on as Files; a cancel hands on nothing.
 */
class GalleryResultCallBack(
    context: Context,
    private val onFiles: (List<File>) -> Unit
) : OnResultCallbackListener<LocalMedia> {

    override fun onResult(result: ArrayList<LocalMedia>) {
        // The picker's order is kept, and an empty result still calls onFiles, with an empty list.
        onFiles(result.map { it.toFile() })
    }

    override fun onCancel() {}
}

/**
 * Hands the first chosen media on as a File; a cancel hands on nothing.
 */
class GallerySingleResultCallBack(
    context: Context,
    private val onFile: (File) -> Unit
) : OnResultCallbackListener<LocalMedia> {

    override fun onResult(result: ArrayList<LocalMedia>) {
        // Items after the first are dropped, and an empty result calls nothing.
        result.firstOrNull()?.let { onFile(it.toFile()) }
    }

    override fun onCancel() {}
}

// The compressed image where there is one, else the original.
private fun LocalMedia.toFile() = File(if (compressPath.isNullOrEmpty()) realPath else compressPath)
