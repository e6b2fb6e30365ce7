// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.exceptions

/** Thrown when a MapView is created before MapLibre.getInstance. */
class MapLibreConfigurationException(message: String) : RuntimeException(message)
