// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android;

import android.content.Context;

import org.maplibre.android.http.HttpResponder;
import org.maplibre.android.module.http.HttpRequestImpl;

/** The SDK's entry point: getInstance must run before a MapView is created. */
public final class MapLibre {

  private static MapLibre instance;
  private static ModuleProvider moduleProvider;

  private MapLibre() {
  }

  public static synchronized MapLibre getInstance(Context context) {
    if (instance == null) {
      instance = new MapLibre();
    }
    return instance;
  }

  public static synchronized ModuleProvider getModuleProvider() {
    if (moduleProvider == null) {
      moduleProvider = HttpRequestImpl::new;
    }
    return moduleProvider;
  }

  public static synchronized void setModuleProvider(ModuleProvider provider) {
    moduleProvider = provider;
  }

  /**
   * Stand-in only (the real SDK has no such method): fetches a resource through the current module
   * provider the way the engine does for a tile or style request, on the caller's thread.
   */
  public static void requestResource(String url, HttpResponder responder) {
    getModuleProvider().createHttpRequest().executeRequest(responder, 0L, url, null, null, false);
  }
}
