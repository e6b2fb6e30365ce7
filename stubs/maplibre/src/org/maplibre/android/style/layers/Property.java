// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.layers;

/** Style-spec constant values. */
public final class Property {

  public static final String VISIBLE = "visible";
  public static final String NONE = "none";

  public static final String ICON_ANCHOR_CENTER = "center";
  public static final String ICON_ANCHOR_LEFT = "left";
  public static final String ICON_TRANSLATE_ANCHOR_VIEWPORT = "viewport";
  public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";
  public static final String ICON_PITCH_ALIGNMENT_MAP = "map";

  public static final String LINE_CAP_ROUND = "round";
  public static final String LINE_JOIN_ROUND = "round";

  private Property() {
  }
}
