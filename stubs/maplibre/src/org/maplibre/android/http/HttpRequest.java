// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.http;

/** One resource request of the engine; the answer goes to the responder. */
public interface HttpRequest {
  int CONNECTION_ERROR = 0;
  int PERMANENT_ERROR = 2;

  void executeRequest(HttpResponder httpRequest, long nativePtr, String resourceUrl,
                      String etag, String modified, boolean offlineUsage);

  void cancelRequest();
}
