package com.example.uwisviewer.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.TextView
import com.example.uwisviewer.R
import com.example.uwisviewer.track.TrackLogger
import com.example.uwisviewer.wire.DiverDirectory
import com.example.uwisviewer.wire.DiverPositionSource
import com.example.uwisviewer.wire.PacketRouter
import java.util.Locale
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

class MapController : PacketRouter.DiverPositionListener {
  private lateinit var appCtx: Context
  private var diverInfoOverlay: DiverInfoOverlay? = null
  private lateinit var map: MapLibreMap
  private lateinit var statusView: TextView
  private lateinit var style: Style
  private val ui = Handler(Looper.getMainLooper())

  // ids of divers that sent an alarm setup
  private val alarmSetupIds = LinkedHashSet<Int>()

  // Surface-GPS diver tracks state
  private val surfaceGps = SurfaceGpsTrail()

  // variables for handling diver tracks
  private val trackPoints = LinkedHashMap<Int, MutableList<Point>>()
  private var MAX_POINTS_PER_TRACK = 600         // cap memory/long lines
  private var MIN_POINT_GAP_METERS = 0.35        // drop near-duplicate points

  // keep the last good position (lon,lat) per diver
  private val lastGoodDiver = mutableMapOf<Int, Pair<Double, Double>>()
  private val lastGoodDiverDepth = mutableMapOf<Int, Double>()

  // features/geometry
  private val buoyFeatures = LinkedHashMap<String, Feature>()

  private val staticMarksById = LinkedHashMap<Int, Feature>() // id -> feature
  private val dynamicMarksById = LinkedHashMap<Int, Feature>()

  // divers by id
  private val diverFeatures = LinkedHashMap<Int, Feature>() // divers

  private val diverDetails = DiverDetailsState()

  private fun updateStatus() {
    val b = buoyFeatures.size
    val liveDiverCount = (diverFeatures.keys +
      surfaceGps.divers.filterValues { it.current != null }.keys
    ).size
    val p = alarmSetupIds.size
    val sIdsMarks = staticMarksById.size
    val dIdsMarks = dynamicMarksById.size
    Log.d("UWIS/MC", "updateStatus() buoys=$b divers=$liveDiverCount alarms=$p static=$sIdsMarks dynamic=$dIdsMarks")
    if (!::statusView.isInitialized) return
    ui.post { statusView.text = appCtx.getString(R.string.status_counts, b, liveDiverCount, p, sIdsMarks, dIdsMarks) }
  }

  override fun onDiverPosition(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, source: DiverPositionSource) {
    ui.post {
      diverDetails.update(diverId, lon, lat, depthMeters, source, SystemClock.elapsedRealtime())
      diverInfoOverlay?.render()

      val isSurfaceGps = source == DiverPositionSource.SURFACE_GPS
      if (isSurfaceGps || diverId in surfaceGps.divers) {
        surfaceGps.update(diverId, isSurfaceGps, lon, lat)
        renderSurfaceGps()
        updateStatus()
        map.triggerRepaint()
      }

      if (isSurfaceGps) {
        // Surface GPS fix: show the acoustic marker as not reliable.
        diverFeatures[diverId]?.addNumberProperty("reliable", 0)
        (style.getSourceAs("uwis-divers") as GeoJsonSource?)
          ?.setGeoJson(FeatureCollection.fromFeatures(diverFeatures.values.toTypedArray()))

        updateDiverStyles()
        updateStatus()
        if (surfaceGps.divers[diverId]?.current != null) requestPulse()
        map.triggerRepaint()
        return@post
      }

      applyAcousticDiverInfo(
        diverId = diverId,
        lon = lon,
        lat = lat,
        depthMeters = depthMeters,
        reliable = source == DiverPositionSource.ACOUSTIC
      )
    }
  }

  override fun onDiverInfo(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, reliable: Boolean) {
    onDiverPosition(
      diverId = diverId,
      lon = lon,
      lat = lat,
      depthMeters = depthMeters,
      source = if (reliable) DiverPositionSource.ACOUSTIC else DiverPositionSource.INVALID
    )
  }

  /** Applies an acoustic diver position to the marker, the track and the depth label. */
  private fun applyAcousticDiverInfo(
    diverId: Int,
    lon: Double,
    lat: Double,
    depthMeters: Double?,
    reliable: Boolean
  ) {
    // Defensive re-guard
    if (!isValidLonLat(lon, lat)) { Log.w("MapController", "drop DI: invalid lon/lat ($lon,$lat)"); return }
    // Make sure the diver source/layer exists
    ensureDiverSourceAndLayer()

    // Remember the new observation
    val curLonLat = lon to lat
    if (depthMeters != null) lastGoodDiverDepth[diverId] = depthMeters
    if (reliable) lastGoodDiver[diverId] = curLonLat

    // ---- Choose position and sticky flag ----
    val posLonLat: Pair<Double, Double>
    val flagReliable: Int
    if (reliable) {
      posLonLat = curLonLat
      flagReliable = 1
    } else {
      // Not reliable; fall back to last good (if any)
      val prev = lastGoodDiver[diverId]
      if (prev == null) {
        // No history yet: keep the overlay visible, but don't move the main marker.
        val f = diverFeatures[diverId]
        if (f != null) {
          val alias = DiverDirectory.getAlias(diverId)
          val depthText = (depthMeters ?: lastGoodDiverDepth[diverId])
            ?.let { String.format(Locale.US, "%.1f m", it.coerceAtLeast(0.0)) }
            ?: f.getStringProperty("depth_label") ?: "--"
          val depthKey = depthImageKey(depthText, alias)
          ensureDepthImage(depthText, alias)
          if (!f.hasProperty("diver_id")) f.addNumberProperty("diver_id", diverId)
          f.addStringProperty("depth_key", depthKey)
          f.addStringProperty("depth_label", depthText)
          f.addNumberProperty("reliable", 0)
          (style.getSourceAs("uwis-divers") as GeoJsonSource?)
            ?.setGeoJson(FeatureCollection.fromFeatures(diverFeatures.values.toTypedArray()))
          updateDiverStyles()
          updateStatus()
          try {
            map.triggerRepaint()
          } catch (e: Throwable) {
            // repaint failures are ignored
          }
        }
        return
      }
      posLonLat = prev
      flagReliable = 0
    }

    // ---- Build label (depth text + image) ----
    val depthTextDot = when {
      depthMeters != null -> String.format(Locale.US, "%.1f m", depthMeters.coerceAtLeast(0.0))
      lastGoodDiverDepth[diverId] != null -> String.format(Locale.US, "%.1f m", lastGoodDiverDepth[diverId]!!.coerceAtLeast(0.0))
      else -> "--"
    }
    val aliasDir = DiverDirectory.getAlias(diverId)
    val depthKeyDot = depthImageKey(depthTextDot, aliasDir)
    ensureDepthImage(depthTextDot, aliasDir)

    // ---- Build/update marker feature (IMPORTANT: use posLonLat) ----
    val feat = Feature.fromGeometry(
      Point.fromLngLat(posLonLat.first, posLonLat.second)
    ).apply {
      addNumberProperty("diver_id", diverId)     // color/dash by diver
      addStringProperty("depth_key", depthKeyDot)
      addStringProperty("depth_label", depthTextDot)
      addNumberProperty("reliable", flagReliable)
    }
    diverFeatures[diverId] = feat
    ensureNumberImage(diverId)
    ensureDiverTracksSourceAndLayer()

    // ---- Tracks (only when we actually have a fresh valid point) ----
    if (reliable) {
      val newPt = Point.fromLngLat(curLonLat.first, curLonLat.second)
      val list = trackPoints.getOrPut(diverId) { mutableListOf() }
      val prevPt = list.lastOrNull()
      val dupOrNear = prevPt != null &&
        haversineMeters(prevPt.latitude(), prevPt.longitude(), newPt.latitude(), newPt.longitude()) < MIN_POINT_GAP_METERS
      if (!dupOrNear) {
        list.add(newPt)
        if (list.size > MAX_POINTS_PER_TRACK) {
          val excess = list.size - MAX_POINTS_PER_TRACK
          repeat(excess) { list.removeAt(0) }
        }
      }
    }

    // ---- Push to sources ----
    val lineFeats = trackPoints.mapNotNull { (divId, list) ->
      if (list.size < 2) null
      else Feature.fromGeometry(LineString.fromLngLats(list)).apply {
        addNumberProperty("diver_id", divId)
      }
    }
    (style.getSourceAs("uwis-diver-tracks") as GeoJsonSource?)
      ?.setGeoJson(FeatureCollection.fromFeatures(lineFeats.toTypedArray()))
    (style.getSourceAs("uwis-divers") as GeoJsonSource?)
      ?.setGeoJson(FeatureCollection.fromFeatures(diverFeatures.values.toTypedArray()))

    updateDiverStyles()
    updateStatus()
    if (reliable) requestPulse()

    // Log accepted fixes only for reliable positions
    if (reliable) {
      val log = DiverDirectory.getAlias(diverId) ?: ""
      TrackLogger.logAcceptedFix(
        diverId,
        log,
        curLonLat.second,
        curLonLat.first,
        depthMeters,
        System.currentTimeMillis()
      )
      TrackLogger.setColor(diverId, log, colorForDiverArgb(diverId))
    }
    try {
      map.triggerRepaint()
    } catch (e: Throwable) {
      // repaint failures are ignored
    }
  }

  override fun onDynamicMarkSetup(info: PacketRouter.DynamicMarkSetup) {
    ui.post {
      if (!isValidLonLat(info.lon, info.lat)) return@post
      upsertDynamicMark(info.id, info.lon, info.lat, info.alias, info.depthMeters)
    }
  }

  private fun updateDiverStyles() {
    val ids = diverFeatures.keys.toList()
    if (ids.isEmpty()) return

    val diverIdProp = Expression.toNumber(Expression.get("diver_id"))

    (style.getLayer("uwis-divers-circles") as? CircleLayer)?.let { circle ->
      val defaultFill  = exprColor("#9AA3AD")
      val borderByDiver = Expression.match(
        diverIdProp, defaultFill,
        *ids.map { id -> Expression.stop(id.toDouble(), exprColor(darken(colorForDiver(id), 0.15f))) }.toTypedArray()
      )
      circle.setProperties(
        PropertyFactory.circleColor("#FFD200"),
        PropertyFactory.circleStrokeColor(borderByDiver),
        PropertyFactory.circleStrokeWidth(3.0f),
        PropertyFactory.circleOpacity(reliableOpacityExpr())
      )
    }

    (style.getLayer("uwis-diver-tracks-lyr") as? LineLayer)?.let { line ->
      val baseDef = exprColor("#7F8C99")
      val baseForDiver = Expression.match(
        diverIdProp, baseDef,
        *ids.map { id -> Expression.stop(id.toDouble(), exprColor(colorForDiver(id))) }.toTypedArray()
      )
      val startDef = exprColor("#BFC7CE")
      val startForDiver = Expression.match(
        diverIdProp, startDef,
        *ids.map { id -> Expression.stop(id.toDouble(), exprColor(lighten(colorForDiver(id)))) }.toTypedArray()
      )
      val endDef = exprColor("#5B6773")
      val endForDiver = Expression.match(
        diverIdProp, endDef,
        *ids.map { id -> Expression.stop(id.toDouble(), exprColor(darken(colorForDiver(id), 0.2f))) }.toTypedArray()
      )
      val gradient = Expression.interpolate(
        Expression.linear(), Expression.lineProgress(),
        Expression.stop(0.0, startForDiver),
        Expression.stop(1.0, endForDiver)
      )
      val dashDef = Expression.literal(arrayOf(6.0f, 2.0f))
      val dashForDiver = Expression.match(
        diverIdProp, dashDef,
        *ids.map { id -> Expression.stop(id.toDouble(), Expression.literal(dashFor(id).toTypedArray())) }.toTypedArray()
      )
      line.setProperties(
        PropertyFactory.lineColor(baseForDiver),
        PropertyFactory.lineGradient(gradient),
        PropertyFactory.lineDasharray(dashForDiver),
        PropertyFactory.lineOpacity(0.95f)
      )
    }
  }

}
