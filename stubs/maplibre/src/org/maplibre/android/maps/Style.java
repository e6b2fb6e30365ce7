// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.Source;

/**
 * A loaded style: its layers bottom to top, its sources and its images. The style URI is only kept;
 * nothing is fetched, so a style starts with no layers.
 */
public class Style {

  private final String uri;
  private final List<Layer> layers = new ArrayList<>();
  private final Map<String, Source> sources = new LinkedHashMap<>();
  private final Map<String, Bitmap> images = new HashMap<>();

  Style(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }

  // Layers

  /** All layers, bottom to top. */
  public List<Layer> getLayers() {
    return new ArrayList<>(layers);
  }

  public Layer getLayer(String id) {
    int index = indexOfLayer(id);
    return index < 0 ? null : layers.get(index);
  }

  @SuppressWarnings("unchecked")
  public <T extends Layer> T getLayerAs(String id) {
    return (T) getLayer(id);
  }

  public void addLayer(Layer layer) {
    insertLayer(layer, layers.size());
  }

  /** Places the layer just below {@code below}; on top when there is no such layer (as the engine does). */
  public void addLayerBelow(Layer layer, String below) {
    int index = indexOfLayer(below);
    insertLayer(layer, index < 0 ? layers.size() : index);
  }

  public void addLayerAbove(Layer layer, String above) {
    int index = indexOfLayer(above);
    if (index < 0) {
      throw new CannotAddLayerException("Could not find layer: " + above);
    }
    insertLayer(layer, index + 1);
  }

  public boolean removeLayer(String id) {
    int index = indexOfLayer(id);
    if (index < 0) {
      return false;
    }
    layers.remove(index);
    return true;
  }

  private void insertLayer(Layer layer, int index) {
    if (indexOfLayer(layer.getId()) >= 0) {
      throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
    }
    layers.add(index, layer);
  }

  private int indexOfLayer(String id) {
    for (int i = 0; i < layers.size(); i++) {
      if (layers.get(i).getId().equals(id)) {
        return i;
      }
    }
    return -1;
  }

  // Sources

  public List<Source> getSources() {
    return new ArrayList<>(sources.values());
  }

  public Source getSource(String id) {
    return sources.get(id);
  }

  @SuppressWarnings("unchecked")
  public <T extends Source> T getSourceAs(String id) {
    return (T) sources.get(id);
  }

  public void addSource(Source source) {
    if (sources.containsKey(source.getId())) {
      throw new CannotAddSourceException("Source " + source.getId() + " already exists");
    }
    sources.put(source.getId(), source);
  }

  /** Removes the source unless a layer still uses it (then the engine refuses and returns false). */
  public boolean removeSource(String id) {
    for (Layer layer : layers) {
      if (id.equals(layer.getSourceId())) {
        return false;
      }
    }
    return sources.remove(id) != null;
  }

  // Images

  public void addImage(String name, Bitmap image) {
    addImage(name, image, false);
  }

  public void addImage(String name, Bitmap bitmap, boolean sdf) {
    images.put(name, bitmap);
  }

  public Bitmap getImage(String id) {
    return images.get(id);
  }

  public void removeImage(String name) {
    images.remove(name);
  }

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  public static class Builder {

    private String uri;

    public Builder fromUri(String uri) {
      this.uri = uri;
      return this;
    }

    String getUri() {
      return uri;
    }
  }
}
