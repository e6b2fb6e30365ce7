// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.module.http;

import org.maplibre.android.http.HttpRequest;
import org.maplibre.android.http.HttpResponder;

/** The default HTTP implementation. The stand-in has no network, so every request fails. */
public class HttpRequestImpl implements HttpRequest {

  @Override
  public void executeRequest(HttpResponder httpRequest, long nativePtr, String resourceUrl,
                             String etag, String modified, boolean offlineUsage) {
    httpRequest.handleFailure(CONNECTION_ERROR, "No network in the MapLibre stand-in: " + resourceUrl);
  }

  @Override
  public void cancelRequest() {
    // nothing is in flight
  }
}
