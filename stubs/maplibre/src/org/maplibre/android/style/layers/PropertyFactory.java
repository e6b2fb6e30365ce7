// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** Builds PropertyValues under their style-spec names. */
public final class PropertyFactory {

  private PropertyFactory() {
  }

  /**
   * Unlike MapLibre's PropertyFactory, which gives a LayoutPropertyValue for layout properties
   * such as visibility, icon-image and line-cap and a PaintPropertyValue for paint properties such
   * as fill-color, every method here returns a plain PropertyValue, so the two kinds are not told
   * apart.
   */
  public static PropertyValue<String> visibility(String value) {
    return new PropertyValue<>("visibility", value);
  }

  // Background and fill

  public static PropertyValue<String> backgroundColor(String value) {
    // Colours are taken only as a String or an Expression here, while MapLibre also has overloads
    // taking an int colour.
    return new PropertyValue<>("background-color", value);
  }

  public static PropertyValue<String> fillColor(String value) {
    return new PropertyValue<>("fill-color", value);
  }

  public static PropertyValue<Float> fillOpacity(Float value) {
    return new PropertyValue<>("fill-opacity", value);
  }

  // Circle

  public static PropertyValue<String> circleColor(String value) {
    return new PropertyValue<>("circle-color", value);
  }

  public static PropertyValue<Expression> circleColor(Expression expression) {
    return new PropertyValue<>("circle-color", expression);
  }

  public static PropertyValue<Float> circleOpacity(Float value) {
    return new PropertyValue<>("circle-opacity", value);
  }

  public static PropertyValue<Expression> circleOpacity(Expression expression) {
    return new PropertyValue<>("circle-opacity", expression);
  }

  public static PropertyValue<Float> circleRadius(Float value) {
    return new PropertyValue<>("circle-radius", value);
  }

  public static PropertyValue<String> circleStrokeColor(String value) {
    return new PropertyValue<>("circle-stroke-color", value);
  }

  public static PropertyValue<Expression> circleStrokeColor(Expression expression) {
    return new PropertyValue<>("circle-stroke-color", expression);
  }

  public static PropertyValue<Float> circleStrokeWidth(Float value) {
    return new PropertyValue<>("circle-stroke-width", value);
  }

  public static PropertyValue<Float> circleStrokeOpacity(Float value) {
    return new PropertyValue<>("circle-stroke-opacity", value);
  }

  public static PropertyValue<String> circlePitchAlignment(String value) {
    return new PropertyValue<>("circle-pitch-alignment", value);
  }

  // Icon

  public static PropertyValue<String> iconImage(String value) {
    return new PropertyValue<>("icon-image", value);
  }

  public static PropertyValue<Expression> iconImage(Expression expression) {
    return new PropertyValue<>("icon-image", expression);
  }

  public static PropertyValue<Float> iconSize(Float value) {
    return new PropertyValue<>("icon-size", value);
  }

  public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
    return new PropertyValue<>("icon-allow-overlap", value);
  }

  public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
    return new PropertyValue<>("icon-ignore-placement", value);
  }

  public static PropertyValue<String> iconAnchor(String value) {
    return new PropertyValue<>("icon-anchor", value);
  }

  public static PropertyValue<Float[]> iconOffset(Float[] value) {
    return new PropertyValue<>("icon-offset", value);
  }

  public static PropertyValue<Expression> iconOpacity(Expression expression) {
    return new PropertyValue<>("icon-opacity", expression);
  }

  public static PropertyValue<Expression> iconRotate(Expression expression) {
    return new PropertyValue<>("icon-rotate", expression);
  }

  public static PropertyValue<String> iconRotationAlignment(String value) {
    return new PropertyValue<>("icon-rotation-alignment", value);
  }

  public static PropertyValue<String> iconPitchAlignment(String value) {
    return new PropertyValue<>("icon-pitch-alignment", value);
  }

  public static PropertyValue<Float[]> iconTranslate(Float[] value) {
    return new PropertyValue<>("icon-translate", value);
  }

  public static PropertyValue<String> iconTranslateAnchor(String value) {
    return new PropertyValue<>("icon-translate-anchor", value);
  }

  // Line

  public static PropertyValue<String> lineColor(String value) {
    return new PropertyValue<>("line-color", value);
  }

  public static PropertyValue<Expression> lineColor(Expression expression) {
    return new PropertyValue<>("line-color", expression);
  }

  public static PropertyValue<Float> lineWidth(Float value) {
    return new PropertyValue<>("line-width", value);
  }

  public static PropertyValue<Float> lineOpacity(Float value) {
    return new PropertyValue<>("line-opacity", value);
  }

  public static PropertyValue<String> lineCap(String value) {
    return new PropertyValue<>("line-cap", value);
  }

  public static PropertyValue<String> lineJoin(String value) {
    return new PropertyValue<>("line-join", value);
  }

  public static PropertyValue<Float[]> lineDasharray(Float[] value) {
    return new PropertyValue<>("line-dasharray", value);
  }

  public static PropertyValue<Expression> lineDasharray(Expression expression) {
    return new PropertyValue<>("line-dasharray", expression);
  }

  public static PropertyValue<Expression> lineGradient(Expression expression) {
    return new PropertyValue<>("line-gradient", expression);
  }

  // Raster

  public static PropertyValue<Float> rasterOpacity(Float value) {
    return new PropertyValue<>("raster-opacity", value);
  }
}
