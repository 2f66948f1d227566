/*
 * Stand-in shadow for the tests, in the place of the device's screen: it keeps the Surface that
 * the service hands to createVirtualDisplay, where a test draws a frame as the mirrored screen
 * would. Robolectric's native acquireLatestImage never returns (acquireNextImage never gives
 * null), so here it gives acquireNextImage().
 */
package br.com.beltenex.radar

import android.media.Image
import android.media.ImageReader
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNativeImageReader

@Implements(value = ImageReader::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class ShadowTelaImageReader : ShadowNativeImageReader() {
    @RealObject
    private lateinit var leitor: ImageReader

    @Implementation
    protected fun acquireLatestImage(): Image? = leitor.acquireNextImage()

    @Implementation
    override fun getSurface(): Surface = super.getSurface().also { superficie = it }

    companion object {
        var superficie: Surface? = null
    }
}
