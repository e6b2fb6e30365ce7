// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.sources

/** Thrown when a source id is taken. */
class CannotAddSourceException(message: String) : RuntimeException(message)
