/*
 * Stands in for ML Kit's InputImage here (ML Kit's recognizer needs Android-native code that this
 * JVM host can't load). It only carries the frame's bitmap to TextRecognizer.process; frames come
 * upright from the mirrored display, so the rotation is not kept.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
