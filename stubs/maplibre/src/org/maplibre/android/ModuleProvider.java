// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android;

import org.maplibre.android.http.HttpRequest;

/** Supplies the HTTP implementation the engine fetches its resources with. */
public interface ModuleProvider {
  HttpRequest createHttpRequest();
}
