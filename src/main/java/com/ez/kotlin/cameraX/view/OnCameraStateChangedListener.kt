/*
 * A single-method callback that is handed a ViewState through onChanged.
 */
package com.ez.kotlin.cameraX.view

import com.ez.kotlin.cameraX.data.ViewState

interface OnCameraStateChangedListener {
    fun onChanged(viewState: ViewState)
}
