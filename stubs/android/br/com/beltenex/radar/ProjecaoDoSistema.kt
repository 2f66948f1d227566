/*
 * Stand-in for the system's half of a MediaProjection grant, for the tests: Robolectric has no
 * MediaProjection shadow, so the framework's MediaProjection runs for real against this fake
 * IMediaProjection. concessao() is the Intent that the consent screen hands back with
 * Activity.RESULT_OK. MediaProjection's constructor calls start(callback); stop() and
 * pararPeloSistema() call that callback's onStop(), as the system does.
 */
package br.com.beltenex.radar

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.Proxy

class ProjecaoDoSistema {
    var inicios = 0
    var paradas = 0
    private var callback: IMediaProjectionCallback? = null

    private val projecao: IMediaProjection = Proxy.newProxyInstance(
        IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
    ) { _, metodo, args ->
        when (metodo.name) {
            "start"    -> { callback = args[0] as IMediaProjectionCallback; inicios++; null }
            "stop"     -> { paradas++; callback?.onStop(); null }
            "asBinder" -> binder
            else -> when (metodo.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        }
    } as IMediaProjection

    private val binder = object : Binder() {
        override fun queryLocalInterface(descriptor: String) = projecao
    }

    fun concessao(): Intent = Intent().putExtras(Bundle().apply {
        putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder)
    })

    fun pararPeloSistema() = callback?.onStop()
}
