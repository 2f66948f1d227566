/*
 * Stands in for ML Kit's TextRecognition here: hands out the tesseract-backed TextRecognizer.
 */
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
