/*
 * An IOException that also carries an integer code; the companion holds codes for an empty path, a
 * failed decode and a failed save.
 */
package com.ez.kotlin.cameraX.view

import java.io.IOException

class CameraException(
    val code : Int,
    override val message: String?=null
) : IOException(message){
    companion object{
        const val SEL_FILE_PATH_EMPTY = 0x10001
        const val SEL_FILE_DECODE_FAILED = 0x10002
        const val FILE_SAVE_FAILED = 0x10003
    }
}
