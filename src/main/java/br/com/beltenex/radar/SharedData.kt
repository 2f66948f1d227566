/*
 * Holds the last offer read off the screen for the dashboard. ScreenCaptureService writes every
 * field on the main thread; marcarNovo bumps a counter so the dashboard sees a new reading.
 */
package br.com.beltenex.radar

object SharedData {
    var valor: String     = ""
    var kmPickup: String  = ""
    var minPickup: String = ""
    var kmViagem: String  = ""
    var minViagem: String = ""
    var nota: String      = ""
    var temDados: Boolean = false  // valor e km presentes

    /** Incremented by each marcarNovo; the dashboard compares it to the last one it showed. */
    var versao: Int = 0
        private set

    fun marcarNovo() {
        versao++
    }
}
