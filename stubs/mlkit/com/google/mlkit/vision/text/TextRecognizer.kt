/*
 * Stands in for ML Kit's TextRecognizer here (its recognizer needs Android-native code that this
 * JVM host can't load). process writes the bitmap to a PNG and reads it with Debian's tesseract,
 * on the calling thread, and returns a finished Task: its listeners still run on the main thread,
 * as ML Kit's do. A tesseract failure fails the Task.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException

class TextRecognizer internal constructor() {

    fun process(image: InputImage): Task<Text> {
        val png = File.createTempFile("radar-ocr", ".png")
        return try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val processo = ProcessBuilder("tesseract", png.path, "stdout").start()
            val texto = processo.inputStream.bufferedReader().readText()
            val erro  = processo.errorStream.bufferedReader().readText()
            if (processo.waitFor() != 0) throw IOException("tesseract: ${erro.trim()}")
            Tasks.forResult(Text(texto.trim()))
        } catch (e: Exception) {
            Tasks.forException(e)
        } finally {
            png.delete()
        }
    }

    /** Holds no model or native resources, so there is nothing to release. */
    fun close() {}
}
