/*
 * Runs a foreground service that mirrors the device screen into an ImageReader through a
 * MediaProjection. Every 1.5 seconds it takes the latest frame, turns it into a Bitmap and runs ML
 * Kit Latin text recognition on it. The recognized text is flattened to one line and dropped if it
 * matches the previous read. Otherwise regexes pull out a currency amount, minute/kilometre pairs
 * and a rating, which go into SharedData and are shown as toasts. Before a start, resultCode and
 * resultData (or mediaProjection) must be set in the companion, and a "STOP" action or onDestroy
 * tears everything down through parar.
 */
package br.com.beltenex.radar

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class ScreenCaptureService : Service() {

    companion object {
        private const val TAG            = "RadarOCR"
        private const val NOTIF_ID       = 1002
        private const val CANAL_ID       = "radar_ocr_channel"
        /**
         * Delay before the next capture is posted. The next post is only made after capturarTela
         * returns, so the real period is 1500 ms plus the capture time.
         */
        private const val INTERVALO_CAPTURA = 1500L  // ms entre capturas

        /**
         * Kept in the companion so another component can hand over the projection grant.
         * onStartCommand builds a projection from resultCode/resultData only while this is still
         * null.
         */
        var mediaProjection: MediaProjection? = null
        var resultCode: Int  = 0
        var resultData: Intent? = null
        /**
         * True from a successful iniciarCaptura until parar or the projection's onStop callback.
         * The capture loop stops rescheduling itself as soon as it reads false, and onStartCommand
         * refuses a second start while it is true.
         */
        var ativo: Boolean = false  // guarda estado global
    }

    private lateinit var projectionManager: MediaProjectionManager
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    /**
     * Main-looper handler, so the capture loop, the projection callback and virtual display events
     * all run on the main thread alongside the default ML Kit task listeners.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private var ciclos = 0
    private var contadorLeituras = 0
    /**
     * Last flattened OCR text. A frame whose text matches it exactly is dropped, so an unchanged
     * screen causes no new parsing or toasts.
     */
    private var ultimoTexto = ""

    // Padrões de OCR
    private val regexValor    = Regex("""R\$\s*(\d+[,.]\d{2})(?!\s*/)""")
    /**
     * Matches "X min", then up to ten non-digit characters, then "Y km". For example, "5 min · 2,3
     * km" yields groups "5" and "2,3", and the gap allows a separator between the two parts.
     */
    private val regexMinKm    = Regex("""(\d+)\s*min[^\d]{0,10}(\d+[,.]?\d*)\s*km""", RegexOption.IGNORE_CASE)
    private val regexKm       = Regex("""(\d+[,.]?\d*)\s*km""", RegexOption.IGNORE_CASE)
    private val regexMin      = Regex("""(\d+)\s*min""", RegexOption.IGNORE_CASE)
    /**
     * Rating followed by an optional separator and a ride count. For example, "4,92 · 1200
     * corridas" captures "4,92". regexNota99b relaxes the gap to 1–20 non-digit characters.
     */
    private val regexNota99   = Regex("""(\d[,.]\d{1,2})\s*[·•\-]?\s*\+?\d+\s*corridas""", RegexOption.IGNORE_CASE)
    private val regexNota99b  = Regex("""(\d[,.]\d{1,2})[^\d]{1,20}corridas""", RegexOption.IGNORE_CASE)
    /**
     * Generic fallbacks: this one takes a rating written just before a star or asterisk, and
     * regexNota2 takes one written just after it.
     */
    private val regexNota     = Regex("""(\d[,.]\d{1,2})\s*[★*]""")
    private val regexNota2    = Regex("""[★*]\s*(\d[,.]\d{1,2})""")

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        criarCanalNotificacao()
    }

    /**
     * startForeground runs before any early return, so every start path promotes the service,
     * including the STOP and failure exits.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        iniciarForeground()

        if (intent?.action == "STOP") {
            parar(); stopSelf()
            return START_NOT_STICKY
        }

        if (ativo) {
            Log.i(TAG, "Já está capturando")
            return START_STICKY
        }

        // Obtém a projeção se necessário
        if (mediaProjection == null && resultData != null) {
            // resultData is used only when no projection exists yet. A failure here shows the
            // error message and stops the service.
            try {
                mediaProjection = projectionManager.getMediaProjection(resultCode, resultData!!)
            } catch (e: Exception) {
                toast("❌ Erro projection: ${e.message}"); stopSelf(); return START_NOT_STICKY
            }
        }

        if (mediaProjection == null) {
            toast("❌ Sem permissão de captura"); stopSelf(); return START_NOT_STICKY
        }

        iniciarCaptura()
        return START_STICKY
    }

    private fun criarCanalNotificacao() {
        // Notification channels exist only on API 26 and later. On older versions
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canal = NotificationChannel(
                CANAL_ID, "Radar OCR", NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
        }
    }

    private fun iniciarForeground() {
        val notif = NotificationCompat.Builder(this, CANAL_ID)
            .setContentTitle("Radar analisando corridas")
            .setContentText("Lendo a tela do 99/Uber")
            .setSmallIcon(R.drawable.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

        try {
            // From Android Q the media-projection foreground type is declared. An exception is
            // only logged, and the start goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } else {
                startForeground(NOTIF_ID, notif)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro startForeground: ${e.message}")
        }
    }

    private fun iniciarCaptura() {
        try {
            // The virtual display uses the full screen size and density, so a frame matches the
            // screen pixel for pixel. The reader holds at most 2 RGBA frames.
            val metrics = resources.displayMetrics
            val largura  = metrics.widthPixels
            val altura   = metrics.heightPixels
            val densidade = metrics.densityDpi

            // ImageReader com formato RGBA
            imageReader = ImageReader.newInstance(largura, altura, PixelFormat.RGBA_8888, 2)

            // Callback para detectar quando a projeção é parada
            mediaProjection?.registerCallback(object : MediaProjection.Callback() {
                // Runs when the projection is ended, from outside or by parar. parar releases the
                // display, reader and projection, and the service stops itself.
                override fun onStop() {
                    Log.i(TAG, "MediaProjection parado pelo sistema")
                    parar(); stopSelf()
                }
            }, handler)

            // Cria virtual display
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "RadarCapture",
                largura, altura, densidade,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader?.surface,
                null, handler
            )

            // Must be set before the loop is scheduled, because the posted callback checks it.
            ativo = true
            toast("✅ CAPTURA ATIVA! Lendo tela...")
            Log.i(TAG, "✅ Captura iniciada")

            // Inicia loop de captura
            agendarProximaCaptura()

        } catch (e: Exception) {
            // Any setup failure releases whatever was already created, through parar.
            Log.e(TAG, "Erro ao iniciar captura: ${e.message}")
            toast("❌ Erro: ${e.message}")
            parar()
        }
    }

    private fun agendarProximaCaptura() {
        // Each run reschedules itself only while ativo is true, so there is only one chain of
        // posts, and parar removes the pending one. The heartbeat log fires every 20 cycles, about
        // every 30 seconds plus capture time.
        handler.postDelayed({
            if (ativo) {
                capturarTela()
                ciclos++
                if (ciclos % 20 == 0) {
                    Log.d(TAG, "💓 OCR rodando (${ciclos} ciclos)")
                }
                agendarProximaCaptura()
            }
        }, INTERVALO_CAPTURA)
    }

    private fun capturarTela() {
        val reader = imageReader ?: return
        // acquireLatestImage gives the newest frame and discards older ones. It returns null when
        // no new frame has arrived, and then this cycle does nothing.
        val image  = reader.acquireLatestImage() ?: return

        try {
            // Converte Image para Bitmap
            val planes = image.planes
            val buffer = planes[0].buffer
            val pixelStride = planes[0].pixelStride
            val rowStride   = planes[0].rowStride
            // Rows may carry padding. For example, width 1080, pixelStride 4 and rowStride 4352
            // give rowPadding 32 bytes, so the bitmap is 1080 + 8 = 1088 pixels wide. That lets
            // copyPixelsFromBuffer read the buffer row by row, and the extra right-hand columns
            // reach the OCR as well.
            val rowPadding  = rowStride - pixelStride * image.width

            val bitmapLargura = image.width + rowPadding / pixelStride
            val bitmap = Bitmap.createBitmap(bitmapLargura, image.height, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(buffer)

            // Processa OCR
            processarOCR(bitmap)

        } catch (e: Exception) {
            Log.e(TAG, "Erro captura: ${e.message}")
        } finally {
            // Closing in finally returns the image to the reader's two-image pool even if
            // conversion fails. The pixels are already copied into the bitmap, so the OCR does not
            // depend on the image.
            image.close()
        }
    }

    private fun processarOCR(bitmap: Bitmap) {
        // Rotation is 0 because frames come straight from the mirrored display. process is
        // asynchronous, and results arrive in the listeners below.
        val inputImage = InputImage.fromBitmap(bitmap, 0)
        recognizer.process(inputImage)
            .addOnSuccessListener { resultado ->
                val texto = resultado.text
                if (texto.isBlank()) return@addOnSuccessListener

                // Evita processar o mesmo texto repetido
                val textoLimpo = texto.replace("\n", " ").replace(Regex("\\s+"), " ")
                // Comparison uses the flattened text, where newlines and whitespace runs are
                // collapsed to single spaces. This also lets the regexes match across lines of the
                // on-screen layout.
                if (textoLimpo == ultimoTexto) return@addOnSuccessListener
                ultimoTexto = textoLimpo

                contadorLeituras++
                if (contadorLeituras % 3 == 0) {
                    Log.d(TAG, "📊 $contadorLeituras leituras — último texto tem ${textoLimpo.length} chars")
                }

                // Every new text shows its first 100 characters as a long toast.
                Handler(Looper.getMainLooper()).post {
                    val preview = if (textoLimpo.length > 100) textoLimpo.take(100) + "..." else textoLimpo
                    Toast.makeText(applicationContext, "📖 $preview", Toast.LENGTH_LONG).show()
                }

                // Extrai valores
                // Melhor valor da tela (R$ individual ou total)
                val valorMax = regexValor.findAll(textoLimpo)
                    .mapNotNull { it.groupValues[1].replace(",", ".").toDoubleOrNull() }
                    .toList()
                    .maxOrNull()
                // regexValor takes amounts like "R$ 12,50", and its lookahead skips amounts
                // followed by "/", such as a per-km rate. All matches are parsed and the largest
                // is kept: "R$ 8,40 … R$ 15,90" gives 15.9. Both formatted strings use the
                // device's default locale for the decimal sign.
                val melhorValor = valorMax?.let { String.format("%.2f", it).replace(".", ",") }
                // Salva R$ real formatado para o dashboard
                SharedData.valor = valorMax?.let { String.format("%.2f", it) } ?: ""

                // Detecta pickup + viagem (dois blocos "X min · Y km")
                val minKmMatches = regexMinKm.findAll(textoLimpo).toList()

                // With two or more min/km blocks, the first counts as pickup and the second as
                // trip, and any further match is ignored. For example, "4 min · 1,2 km … 18 min ·
                // 9,5 km" gives km "10.7" and min "22", while the raw parts go to SharedData.
                val (km, min) = if (minKmMatches.size >= 2) {
                    // Soma pickup + viagem
                    val min1 = minKmMatches[0].groupValues[1]
                    val km1  = minKmMatches[0].groupValues[2].replace(",",".")
                    val min2 = minKmMatches[1].groupValues[1]
                    val km2  = minKmMatches[1].groupValues[2].replace(",",".")

                    // A part that does not parse counts as zero rather than discarding the whole
                    // sum.
                    val kmTotal  = (km1.toDoubleOrNull() ?: 0.0) + (km2.toDoubleOrNull() ?: 0.0)
                    val minTotal = (min1.toIntOrNull()   ?: 0) + (min2.toIntOrNull()   ?: 0)

                    // Replacing the comma keeps km dot-separated even when the default locale
                    // formats with a comma.
                    val km  = String.format("%.1f", kmTotal).replace(",", ".")
                    val min = minTotal.toString()

                    // Salva separados no SharedData para o dashboard
                    SharedData.kmPickup  = km1;  SharedData.minPickup  = min1
                    SharedData.kmViagem  = km2;  SharedData.minViagem  = min2

                    Log.i(TAG, "→ SharedData: pickup=${km1}/${min1}, viagem=${km2}/${min2}")

                    Log.i(TAG, "📊 Soma: pickup=${km1}/${min1} + viagem=${km2}/${min2} = ${kmTotal} km / ${minTotal} min")
                    Pair(km, min)
                } else {
                    // Só um trecho encontrado — usa padrão antigo
                    val km  = regexKm.find(textoLimpo)?.groupValues?.get(1)?.replace(",",".")
                    val min = regexMin.find(textoLimpo)?.groupValues?.get(1)
                    Pair(km, min)
                }

                // Tenta extrair nota do 99 primeiro, depois padrão genérico
                val nota =
                    regexNota99.find(textoLimpo)?.groupValues?.get(1)?.replace(",",".")
                    ?: regexNota99b.find(textoLimpo)?.groupValues?.get(1)?.replace(",",".")
                    ?: regexNota.find(textoLimpo)?.groupValues?.get(1)?.replace(",",".")
                    ?: regexNota2.find(textoLimpo)?.groupValues?.get(1)?.replace(",",".")
                // The first regex that matches wins, in this order: 99 style with a ride count,
                // loose 99 style, number then star, star then number. Commas become dots.
                Log.i(TAG, "⭐ Nota extraída: $nota")
                SharedData.nota = nota ?: ""
                // temDados needs both an amount and a distance; minutes and rating are optional.
                // marcarNovo is called only when it is true.
                SharedData.temDados = melhorValor != null && km != null
                if (SharedData.temDados) {
                    SharedData.marcarNovo()
                }

                if (melhorValor != null && km != null) {
                    // ── LOG FORA do handler para aparecer no Logcat ──
                    Log.i(TAG, "✅ COMPLETO: R$ $melhorValor | $km km | $min min | $nota")
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            applicationContext,
                            "✅ R$ $melhorValor | $km km | $min min | ⭐$nota",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Envia para o overlay exibir
                    enviarParaOverlay(melhorValor, km, min, nota)
                } else {
                    Log.d(TAG, "OCR parcial: valor=$melhorValor km=$km")
                }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Erro OCR: ${e.message}")
            }
    }

    private fun enviarParaOverlay(valor: String, km: String, min: String?, nota: String?) {
        // Nothing is computed unless the amount parses as a Double. A missing distance or missing
        // minutes count as 0, and a missing rating counts as 5.0.
        val valorDouble = valor.replace(",", ".").toDoubleOrNull() ?: return
        val kmDouble    = km.toDoubleOrNull()    ?: 0.0
        val minInt      = min?.toIntOrNull()      ?: 0
        val notaDouble  = nota?.toDoubleOrNull()  ?: 5.0

        // For example, 20.0 over 10.0 km gives 2.0 per km, and over 30 min gives 40.0 per hour. A
        // zero distance or zero minutes gives a rate of 0.
        val porKm   = if (kmDouble > 0)  valorDouble / kmDouble else 0.0
        val porHora = if (minInt   > 0)  valorDouble / (minInt / 60.0) else 0.0

        val minKm   = 1.6
        val minHora = 35.0
        val minNota = 4.7

        // verde needs all three thresholds. vermelho applies when per-km is below 1.2 or per-hour
        // is below 26.25, whatever the rating. Everything else is amarelo. For example, 2.0/km,
        // 40/h and rating 4.8 give verde, while 1.5/km and 40/h give amarelo.
        val status = when {
            porKm >= minKm && porHora >= minHora && notaDouble >= minNota -> "verde"
            porKm < minKm * 0.75 || porHora < minHora * 0.75            -> "vermelho"
            else                                                          -> "amarelo"
        }

        Log.i(TAG, "📊 Dados prontos: status=$status porKm=$porKm porHora=$porHora")

        // SharedData já carregado no processarOCR — só notifica
        SharedData.marcarNovo()
    }

    /**
     * The flag is cleared and pending posts are removed first, so no capture runs on a released
     * reader. Then the display is released before its reader surface, and the projection last.
     * Each release is wrapped so one failure does not skip the rest. A later start rebuilds the
     * projection from resultData if that is still set.
     */
    private fun parar() {
        ativo = false
        handler.removeCallbacksAndMessages(null)
        try { virtualDisplay?.release() } catch (_: Exception) {}
        virtualDisplay = null
        try { imageReader?.close() } catch (_: Exception) {}
        imageReader = null
        try { mediaProjection?.stop() } catch (_: Exception) {}
        mediaProjection = null
        Log.i(TAG, "Captura parada")
    }

    /**
     * Posting to the main looper lets this be called from any thread.
     */
    private fun toast(msg: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Releases the display, reader, projection and text recognizer whenever the system destroys the
     * service.
     */
    override fun onDestroy() {
        super.onDestroy(); parar(); recognizer.close()
    }
}
