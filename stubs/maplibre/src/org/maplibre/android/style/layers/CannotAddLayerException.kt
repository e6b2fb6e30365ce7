// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.layers

/** Thrown when a layer id is taken or the layer to place it above does not exist. */
class CannotAddLayerException(message: String) : RuntimeException(message)
