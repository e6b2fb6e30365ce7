// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.http;

/** Receives the outcome of an HttpRequest. */
public interface HttpResponder {
  void onResponse(int responseCode, String etag, String lastModified, String cacheControl, String expires,
                  String retryAfter, String xRateLimitReset, byte[] body);

  void handleFailure(int type, String errorMessage);
}
