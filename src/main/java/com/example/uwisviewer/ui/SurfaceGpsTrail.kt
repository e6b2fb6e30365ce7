package com.example.uwisviewer.ui

/**
 * Guarda las posiciones GPS de superficie por diver con un límite total de puntos.
 *
 * Reglas principales:
 * - Cada update válido agrega la posición si cambió respecto al último punto.
 * - Máximo [limit] puntos en total (entre todos los segmentos del diver).
 * - Sin posición válida, el diver no guarda nada y se limpia su posición actual;
 *   sus segmentos se conservan.
 * - Al volver a tener posición, se crea un segmento nuevo (para dibujar una línea separada).
 */
class SurfaceGpsTrail(private val limit: Int = 500) {

    data class Position(val lon: Double, val lat: Double)

    class Diver {
        // Segmentos de polilínea separados
        val segments: MutableList<MutableList<Position>> = mutableListOf()

        // Última posición conocida (para marcador)
        var current: Position? = null
    }

    /**
     * Insertion order keeps divers in first-seen order.
     */
    val divers = linkedMapOf<Int, Diver>()

    /**
     * Llamar en cada tick por diver.
     *
     * @param id  id del diver
     * @param surfaceGps true si hay posición GPS de superficie; false si no.
     * @param lon longitud (WGS84)
     * @param lat latitud  (WGS84)
     */
    fun update(
        id: Int,
        surfaceGps: Boolean,
        lon: Double,
        lat: Double
    ) {
        // Validación básica de coordenadas
        val validLonLat = surfaceGps &&
                !lon.isInfinite() && !lon.isNaN() &&
                !lat.isInfinite() && !lat.isNaN() &&
                lon in -180.0..180.0 && lat in -90.0..90.0

        // Si el diver NO está transmitiendo posición (o fix inválido):
        // - no guardar nada
        // - si existe, sólo limpiar el "current"
        if (!validLonLat) {
            // An unknown id with no valid fix creates no entry.
            val diver = divers[id] ?: return
            diver.current = null
            return
        }

        val diver = divers.getOrPut(id) { Diver() }
        val pos = Position(lon = lon, lat = lat)

        // Si es la primera vez (o todavía no hay segmento) crear uno nuevo
        if (diver.current == null || diver.segments.isEmpty()) {
            diver.segments.add(mutableListOf())
        }

        val lastSeg = diver.segments.last()

        // Para evitar duplicados, solo agregar si cambió la posición respecto al último punto
        val lastPt = lastSeg.lastOrNull()
        // Exact repeats are skipped, but current is still refreshed below.
        if (lastPt == null || lastPt != pos) {
            lastSeg.add(pos)
        }

        diver.current = pos

        // Aplicar límite total por diver
        var total = diver.segments.sumOf { it.size }
        // The oldest points are dropped first, and emptied segments are removed. With limit 500
        // and 501 stored points, one point leaves the first segment.
        while (total > limit) {
            val first = diver.segments.first()
            first.removeAt(0)
            if (first.isEmpty()) {
                diver.segments.removeAt(0)
            }
            total -= 1
        }
    }

    fun clearTracks() {
        // Only tracks are cleared. Map entries and current markers remain.
        divers.values.forEach { it.segments.clear() }
    }
}
