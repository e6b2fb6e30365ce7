// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

/**
 * The map of one MapView: its style, camera, UI settings and listeners. Camera changes apply at once
 * (animations included) and call the camera listeners; queries hit the point features of the layers'
 * GeoJSON sources.
 */
public final class MapLibreMap {

  private static final double MIN_ZOOM = 0.0;
  private static final double MAX_ZOOM = 25.5;
  /** How far from a point feature, in dp, a query still hits it. */
  private static final float HIT_RADIUS_DP = 8f;

  private final MapView mapView;
  private final UiSettings uiSettings = new UiSettings();
  private final Projection projection = new Projection(this);
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private final List<Style.OnStyleLoaded> awaitingStyleGetters = new ArrayList<>();
  private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
  private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
  private final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new ArrayList<>();
  private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
  private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();

  private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 0.0);
  private Style style;
  private Style loadingStyle;

  MapLibreMap(MapView mapView) {
    this.mapView = mapView;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public Projection getProjection() {
    return projection;
  }

  // Style

  /** Makes the style and calls back on the main thread, then the getStyle callers that were waiting. */
  public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
    style = null;
    Style loaded = new Style(builder.getUri());
    loadingStyle = loaded;
    mainHandler.post(() -> {
      if (loadingStyle != loaded) {
        return; // replaced by a later setStyle
      }
      loadingStyle = null;
      style = loaded;
      if (callback != null) {
        callback.onStyleLoaded(loaded);
      }
      List<Style.OnStyleLoaded> getters = new ArrayList<>(awaitingStyleGetters);
      awaitingStyleGetters.clear();
      for (Style.OnStyleLoaded getter : getters) {
        getter.onStyleLoaded(loaded);
      }
    });
  }

  /** The loaded style, or null while none is loaded. */
  public Style getStyle() {
    return style;
  }

  /** Calls back now when a style is loaded, otherwise once it is. */
  public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
    if (style != null) {
      onStyleLoaded.onStyleLoaded(style);
    } else {
      awaitingStyleGetters.add(onStyleLoaded);
    }
  }

  /** Nothing is drawn. */
  public void triggerRepaint() {
  }

  // Camera

  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }

  public void animateCamera(CameraUpdate update) {
    moveCamera(update);
  }

  public void moveCamera(CameraUpdate update) {
    CameraPosition next = update.getCameraPosition(this);
    if (next == null || next.target == null) {
      return;
    }
    next = new CameraPosition(next.target, clampZoom(next.zoom));
    if (next.equals(cameraPosition)) {
      return;
    }
    cameraPosition = next;
    for (OnCameraMoveStartedListener listener : new ArrayList<>(cameraMoveStartedListeners)) {
      listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
    }
    for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
      listener.onCameraMove();
    }
    for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
      // Idle is reported at once, inside moveCamera, in this stub. MapLibre reports it only once
      // the camera has stopped changing on screen.
      listener.onCameraIdle();
    }
  }

  /** The camera that shows the bounds inside the view less the padding (left, top, right, bottom). */
  public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
    double west = Projection.mercatorX(bounds.getLongitudeWest());
    double east = Projection.mercatorX(bounds.getLongitudeEast());
    double north = Projection.mercatorY(bounds.getLatitudeNorth());
    double south = Projection.mercatorY(bounds.getLatitudeSouth());
    double width = Math.max(1, width() - padding[0] - padding[2]);
    double height = Math.max(1, height() - padding[1] - padding[3]);
    double world = projection.worldSize(0.0);
    double scale = Math.min(width / ((east - west) * world), height / ((south - north) * world));
    LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
    return new CameraPosition(center, clampZoom(Math.log(scale) / Math.log(2.0)));
  }

  private static double clampZoom(double zoom) {
    return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
  }

  // Queries

  public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
    float r = HIT_RADIUS_DP * pixelRatio();
    return queryRenderedFeatures(
        new RectF(coordinates.x - r, coordinates.y - r, coordinates.x + r, coordinates.y + r), layerIds);
  }

  /** Point features of the named visible layers (all layers when none is named) inside the box, topmost first. */
  public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
    List<Feature> hits = new ArrayList<>();
    if (style == null) {
      return hits;
    }
    List<String> wanted = layerIds == null ? new ArrayList<>() : Arrays.asList(layerIds);
    List<Layer> layers = style.getLayers();
    for (int i = layers.size() - 1; i >= 0; i--) {
      Layer layer = layers.get(i);
      if ((!wanted.isEmpty() && !wanted.contains(layer.getId()))
          || Property.NONE.equals(layer.getVisibility().value)) {
        continue;
      }
      // Only GeoJsonSource data is searched here. MapLibre also returns rendered features from
      // vector tile sources.
      Source source = layer.getSourceId() == null ? null : style.getSource(layer.getSourceId());
      FeatureCollection collection =
          source instanceof GeoJsonSource ? ((GeoJsonSource) source).getFeatureCollection() : null;
      if (collection == null || collection.features() == null) {
        continue;
      }
      for (Feature feature : collection.features()) {
        // Only Point geometries can be hit in this stub, unlike MapLibre, which also returns
        // rendered lines and polygons under the box.
        if (!(feature.geometry() instanceof Point)) {
          continue;
        }
        Point point = (Point) feature.geometry();
        PointF screen = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
        if (screen.x >= coordinates.left && screen.x <= coordinates.right
            && screen.y >= coordinates.top && screen.y <= coordinates.bottom) {
          hits.add(feature);
        }
      }
    }
    return hits;
  }

  // Listeners

  public void addOnMapClickListener(OnMapClickListener listener) {
    mapClickListeners.add(listener);
  }

  public void removeOnMapClickListener(OnMapClickListener listener) {
    mapClickListeners.remove(listener);
  }

  public void addOnMapLongClickListener(OnMapLongClickListener listener) {
    mapLongClickListeners.add(listener);
  }

  public void removeOnMapLongClickListener(OnMapLongClickListener listener) {
    mapLongClickListeners.remove(listener);
  }

  public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
    cameraMoveStartedListeners.add(listener);
  }

  public void removeOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
    cameraMoveStartedListeners.remove(listener);
  }

  public void addOnCameraMoveListener(OnCameraMoveListener listener) {
    cameraMoveListeners.add(listener);
  }

  public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
    cameraMoveListeners.remove(listener);
  }

  public void addOnCameraIdleListener(OnCameraIdleListener listener) {
    cameraIdleListeners.add(listener);
  }

  public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
    cameraIdleListeners.remove(listener);
  }

  /** A tap on the view: listeners in order until one consumes it. */
  boolean notifyMapClick(PointF point) {
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
      if (listener.onMapClick(latLng)) {
        return true;
      }
    }
    return false;
  }

  boolean notifyMapLongClick(PointF point) {
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapLongClickListener listener : new ArrayList<>(mapLongClickListeners)) {
      if (listener.onMapLongClick(latLng)) {
        return true;
      }
    }
    return false;
  }

  // The view's size and density, for the projection

  int width() {
    return mapView.getWidth();
  }

  int height() {
    return mapView.getHeight();
  }

  float pixelRatio() {
    return mapView.getResources().getDisplayMetrics().density;
  }

  public interface OnMapClickListener {
    boolean onMapClick(LatLng point);
  }

  public interface OnMapLongClickListener {
    boolean onMapLongClick(LatLng point);
  }

  public interface OnCameraMoveStartedListener {
    int REASON_API_GESTURE = 1;
    int REASON_API_ANIMATION = 3;

    void onCameraMoveStarted(int reason);
  }

  public interface OnCameraMoveListener {
    void onCameraMove();
  }

  public interface OnCameraIdleListener {
    void onCameraIdle();
  }
}
