// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

/** A GeoJSON source; it keeps the FeatureCollection it was given last. */
class GeoJsonSource(id: String) : Source(id) {

    /** Stand-in only (the real SDK has querySourceFeatures): the features set last, or null. */
    var featureCollection: FeatureCollection? = null
        private set

    constructor(id: String, features: FeatureCollection) : this(id) {
        setGeoJson(features)
    }

    /** The options only change how the renderer draws, and nothing is drawn here. */
    @Suppress("UNUSED_PARAMETER")
    constructor(id: String, features: FeatureCollection, options: GeoJsonOptions) : this(id, features)

    /** A GeoJSON FeatureCollection as text. */
    constructor(id: String, geoJson: String) : this(id) {
        // Needs FeatureCollection text; MapLibre also takes a Feature or Geometry.
        setGeoJson(FeatureCollection.fromJson(geoJson))
    }

    fun setGeoJson(features: FeatureCollection) {
        featureCollection = features
    }
}
