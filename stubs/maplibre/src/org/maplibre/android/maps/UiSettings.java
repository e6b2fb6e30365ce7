// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.maps;

import android.view.Gravity;

/** The map's UI flags; only kept (the stand-in draws no logo, attribution or compass). */
public final class UiSettings {

  private boolean attributionEnabled = true;
  private boolean logoEnabled = true;
  private boolean doubleTapGesturesEnabled = true;
  private int compassGravity = Gravity.TOP | Gravity.END;
  private final int[] compassMargins = new int[4];

  UiSettings() {
  }

  public boolean isAttributionEnabled() {
    return attributionEnabled;
  }

  public void setAttributionEnabled(boolean enabled) {
    attributionEnabled = enabled;
  }

  public boolean isLogoEnabled() {
    return logoEnabled;
  }

  public void setLogoEnabled(boolean enabled) {
    logoEnabled = enabled;
  }

  public boolean isDoubleTapGesturesEnabled() {
    return doubleTapGesturesEnabled;
  }

  public void setDoubleTapGesturesEnabled(boolean enabled) {
    doubleTapGesturesEnabled = enabled;
  }

  public void setCompassGravity(int gravity) {
    compassGravity = gravity;
  }

  public void setCompassMargins(int left, int top, int right, int bottom) {
    compassMargins[0] = left;
    compassMargins[1] = top;
    compassMargins[2] = right;
    compassMargins[3] = bottom;
  }
}
