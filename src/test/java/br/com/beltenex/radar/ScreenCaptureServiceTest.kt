/*
 * Runs ScreenCaptureService under Robolectric from grant to teardown. A ProjecaoDoSistema supplies
 * the projection grant and counts starts and stops, and ShadowTelaImageReader keeps the Surface
 * the service mirrors the screen into. Each test starts the service with iniciar, and lerTela
 * paints text onto that Surface and advances the main looper so one capture and its text reading
 * run. Assertions then check SharedData, toasts, logs and how many RadarCapture displays exist.
 * ScreenCaptureService keeps its state in static fields that outlive a test, so limpar resets them
 * before each one.
 */
package br.com.beltenex.radar

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowTelaImageReader::class], qualifiers = "w480dp-h800dp-mdpi")
class ScreenCaptureServiceTest {

    /**
     * JUnit 4 makes a new test instance per test, so inicios and paradas start at zero in every
     * test.
     */
    private val sistema = ProjecaoDoSistema()

    @Before
    fun limpar() {
        // These fields are static on the service, so without this reset a grant, projection or
        // active flag from an earlier test would leak in.
        ScreenCaptureService.ativo = false
        ScreenCaptureService.mediaProjection = null
        ShadowTelaImageReader.superficie = null
        ScreenCaptureService.resultCode = Activity.RESULT_OK
        // The grant carries ProjecaoDoSistema's binder under EXTRA_MEDIA_PROJECTION, paired with
        // RESULT_OK just above.
        ScreenCaptureService.resultData = sistema.concessao()
    }

    /**
     * Idling the main looper runs the work the start command posts, such as the toast and the
     * first capture setup.
     */
    private fun iniciar(): ServiceController<ScreenCaptureService> =
        Robolectric.buildService(ScreenCaptureService::class.java).create().startCommand(0, 1)
            .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Counting displays by name shows whether the service's virtual display was created (1) or
     * released (0).
     */
    private fun telasRadar() = RuntimeEnvironment.getApplication()
        .getSystemService(DisplayManager::class.java).displays.count { it.name == "RadarCapture" }

    /** Draws the lines on a white screen into the mirrored display, then lets one capture run. */
    private fun lerTela(vararg linhas: String) {
        // Only set once the service has asked the ImageReader for its Surface, so this fails fast
        // if capture never started.
        val superficie = ShadowTelaImageReader.superficie!!
        val canvas = superficie.lockHardwareCanvas()
        canvas.drawColor(Color.WHITE)
        val tinta = Paint().apply { color = Color.BLACK; textSize = 30f; typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) }
        // Rows are 60 px apart from y = 80: three lines land at 80, 140 and 200.
        linhas.forEachIndexed { i, linha -> canvas.drawText(linha, 20f, 80f + 60f * i, tinta) }
        superficie.unlockCanvasAndPost(canvas)
        // Moves the paused main clock 1.5 s, so delayed capture work and the recognizer's Task
        // listeners due in that window run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    }

    @Test
    fun iniciaCapturaComConcessao() {
        val servico = iniciar().get()

        val notificacao = shadowOf(servico).lastForegroundNotification
        assertEquals(1002, shadowOf(servico).lastForegroundNotificationId)
        assertEquals("radar_ocr_channel", notificacao.channelId)
        assertEquals("Radar analisando corridas", notificacao.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_launcher, notificacao.smallIcon.resId)
        // One start means exactly one MediaProjection was built, since its constructor calls start
        // on the projection.
        assertEquals(1, sistema.inicios)
        assertEquals(1, telasRadar())
        assertNotNull(ShadowTelaImageReader.superficie)
        assertTrue(ScreenCaptureService.ativo)
        assertEquals("✅ CAPTURA ATIVA! Lendo tela...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun semConcessaoOuRecusadaParaSozinho() {
        // Covers a missing grant first, then a grant refused with RESULT_CANCELED; neither may
        // build a projection.
        ScreenCaptureService.resultData = null
        val semDados = iniciar().get()
        assertEquals("❌ Sem permissão de captura", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(semDados).isStoppedBySelf)

        ScreenCaptureService.resultData = sistema.concessao()
        ScreenCaptureService.resultCode = Activity.RESULT_CANCELED
        val recusada = iniciar().get()
        assertTrue(shadowOf(recusada).isStoppedBySelf)
        assertEquals(0, sistema.inicios)
        assertFalse(ScreenCaptureService.ativo)
    }

    @Test
    fun segundoInicioNaoMudaNada() {
        // A second start command on the same service must not build another projection or display.
        iniciar().startCommand(0, 2)
        assertEquals(1, sistema.inicios)
        assertEquals(1, telasRadar())
    }

    @Test
    fun stopEOnDestroyDesmontamTudo() {
        val controle = iniciar()
        val superficie = ShadowTelaImageReader.superficie!!
        // The STOP action goes through the projection's stop, which ProjecaoDoSistema counts, and
        // the Surface must be released with the display.
        controle.withIntent(Intent("STOP")).startCommand(0, 2)
        assertTrue(shadowOf(controle.get()).isStoppedBySelf)
        assertFalse(ScreenCaptureService.ativo)
        assertNull(ScreenCaptureService.mediaProjection)
        assertEquals(1, sistema.paradas)
        assertEquals(0, telasRadar())
        assertFalse(superficie.isValid)

        ScreenCaptureService.resultData = sistema.concessao()
        // Destroy without STOP must tear down just as well, so the stop count reaches 2.
        iniciar().destroy()
        assertFalse(ScreenCaptureService.ativo)
        assertEquals(2, sistema.paradas)
        assertEquals(0, telasRadar())
    }

    @Test
    fun projecaoParadaPeloSistemaEncerraOLaco() {
        val servico = iniciar().get()
        // Calls the projection callback's onStop as the system would. The later lerTela only lets
        // the looper run, and the unchanged toast shows no reading followed.
        sistema.pararPeloSistema()
        lerTela("R$ 15,90", "4 min - 1,2 km")
        assertFalse(ScreenCaptureService.ativo)
        assertTrue(shadowOf(servico).isStoppedBySelf)
        assertNull(ScreenCaptureService.mediaProjection)
        assertEquals(0, telasRadar())
        assertEquals("✅ CAPTURA ATIVA! Lendo tela...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leOfertaDaTela() {
        iniciar()
        lerTela("R$ 15,90", "4 min · 1,2 km", "18 min · 9,5 km", "4,92 · 1200 corridas")
        // The price is formatted with the default locale, while the distances and rating use a
        // dot.
        assertEquals(String.format("%.2f", 15.9), SharedData.valor)
        assertEquals("1.2", SharedData.kmPickup)
        assertEquals("4", SharedData.minPickup)
        assertEquals("9.5", SharedData.kmViagem)
        assertEquals("18", SharedData.minViagem)
        assertEquals("4.92", SharedData.nota)
        assertTrue(SharedData.temDados)
        // 10.7 km is 1.2 + 9.5 and 22 min is 4 + 18, so the toast sums pickup and trip.
        assertEquals("✅ R$ 15,90 | 10.7 km | 22 min | ⭐4.92", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun regrasDaLeitura() {
        iniciar()
        // 8,40 comes first and 22,50/km is also on screen, yet the reading takes 15,90. With no
        // rating line, the toast shows ⭐null.
        lerTela("R$ 8,40", "R$ 22,50/km", "R$ 15,90", "7 min · 3,4 km")
        val versao = SharedData.versao
        val toasts = ShadowToast.shownToastCount()
        assertEquals("✅ R$ 15,90 | 3.4 km | 7 min | ⭐null", ShadowToast.getTextOfLatestToast())

        lerTela("R$ 8,40", "R$ 22,50/km", "R$ 15,90", "7 min · 3,4 km")
        // An identical screen gives no new toast and leaves versao as it was.
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(versao, SharedData.versao)

        // A screen without a price clears the offer and shows a toast beginning with 📖.
        lerTela("5 min · 2,3 km")
        assertFalse(SharedData.temDados)
        assertEquals("", SharedData.valor)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("📖"))
    }

    @Test
    fun classificaAOferta() {
        iniciar()
        // 30 min · 10 km: 2.0/km and 40/h is verde, 1.0/km vermelho, 1.5/km and 30/h amarelo.
        val status = listOf("R$ 20,00", "R$ 10,00", "R$ 15,00").map { valor ->
            lerTela(valor, "30 min · 10 km", "4,8 · 500 corridas")
            // Takes the status word from the newest "Dados prontos" log line of each reading.
            ShadowLog.getLogsForTag("RadarOCR").last { it.msg.startsWith("📊 Dados prontos") }
                .msg.substringAfter("status=").substringBefore(" ")
        }
        assertEquals(listOf("verde", "vermelho", "amarelo"), status)
    }
}
