// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

/**
 * Screen pixels of the map view against geographic positions: Web Mercator around the camera target,
 * with a 512-dp world at zoom 0 (as MapLibre's) and the view's size and density.
 */
public class Projection {

  private static final double MAX_LATITUDE = 85.051128779806604;

  private final MapLibreMap map;

  Projection(MapLibreMap map) {
    this.map = map;
  }

  public PointF toScreenLocation(LatLng latLng) {
    CameraPosition camera = map.getCameraPosition();
    double scale = worldSize(camera.zoom);
    double x = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * scale;
    double y = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * scale;
    return new PointF((float) (x + map.width() / 2.0), (float) (y + map.height() / 2.0));
  }

  public LatLng fromScreenLocation(PointF point) {
    CameraPosition camera = map.getCameraPosition();
    double scale = worldSize(camera.zoom);
    double x = mercatorX(camera.target.getLongitude()) + (point.x - map.width() / 2.0) / scale;
    double y = mercatorY(camera.target.getLatitude()) + (point.y - map.height() / 2.0) / scale;
    return new LatLng(latitude(y), longitude(x));
  }

  /** The world's width in pixels at the given zoom. */
  double worldSize(double zoom) {
    return 512.0 * map.pixelRatio() * Math.pow(2.0, zoom);
  }

  /** Longitude to the world's x in 0..1. */
  static double mercatorX(double longitude) {
    return (longitude + 180.0) / 360.0;
  }

  /** Latitude to the world's y in 0..1 (north at 0). */
  static double mercatorY(double latitude) {
    double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
    return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + phi / 2.0)) / (2.0 * Math.PI);
  }

  static double longitude(double x) {
    return x * 360.0 - 180.0;
  }

  static double latitude(double y) {
    return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
  }
}
