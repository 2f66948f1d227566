/*
 * Stands in for ML Kit's Text here: the whole recognized text, lines split by "\n".
 */
package com.google.mlkit.vision.text

class Text(val text: String)
