/*
 * Gives typed, non-null handles to the views of the activity_main layout. Callers either inflate
 * the layout through one of the two inflate methods, which both end in bind, or pass an existing
 * view tree straight to bind. bind looks up thirty required child ids in a fixed order and builds
 * the object only after all of them are found, so each public field is set once and is never null
 * afterwards. If any id is absent, no binding comes back; an exception naming that id's resource
 * is thrown instead.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;
import com.example.uwisviewer.ui.ScaleBarView;

import org.maplibre.android.maps.MapView;

/**
 * Holds the root plus one final field per looked-up view. Instances come only from bind, because
 * the constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's top view, kept private and returned by getRoot. It is the same object that bind
   * received, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView alarmBanner;

  /**
   * A ConstraintLayout Group draws nothing itself; changing its visibility applies to the views it
   * references in the layout.
   */
  @NonNull
  public final Group bottomControlsGroup;

  @NonNull
  public final Button btnCenterToData;

  @NonNull
  public final Button btnClearTracks;

  @NonNull
  public final ImageButton btnLayers;

  @NonNull
  public final Button btnLogs;

  @NonNull
  public final ImageButton btnMeasure;

  @NonNull
  public final Button btnMessage;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final Button btnSync;

  @NonNull
  public final Button btnTogglePause;

  @NonNull
  public final ImageButton btnToggleUi;

  @NonNull
  public final ImageButton btnWifi;

  @NonNull
  public final Button btnZoomIn;

  @NonNull
  public final Button btnZoomOut;

  @NonNull
  public final LinearLayout headerBar;

  @NonNull
  public final LinearLayout leftControls;

  /**
   * Bound from the id license_container, so the id is written differently from this field name;
   * search the layout for the snake-case form.
   */
  @NonNull
  public final FrameLayout licenseContainer;

  @NonNull
  public final FrameLayout mapSplash;

  @NonNull
  public final ImageView mapSplashLogo;

  /**
   * Typed as the MapLibre MapView class, so the element with this id must be that class or a
   * subclass, or bind fails on the cast.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final Button measureClear;

  @NonNull
  public final Button measureClose;

  @NonNull
  public final LinearLayout measurePanel;

  @NonNull
  public final TextView measureResult;

  @NonNull
  public final LinearLayout rightControls;

  @NonNull
  public final LinearLayout rowZoomWifi;

  /**
   * Typed as the app's own ScaleBarView; the same class rule applies as for mapView.
   */
  @NonNull
  public final ScaleBarView scaleBar;

  @NonNull
  public final TextView status;

  /**
   * Typed only as View, so any view class carrying this id satisfies bind.
   */
  @NonNull
  public final View statusPulse;

  /**
   * Performs no checks of its own. It relies on bind having resolved every argument before calling
   * it.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView alarmBanner,
      @NonNull Group bottomControlsGroup, @NonNull Button btnCenterToData,
      @NonNull Button btnClearTracks, @NonNull ImageButton btnLayers, @NonNull Button btnLogs,
      @NonNull ImageButton btnMeasure, @NonNull Button btnMessage, @NonNull ImageButton btnSettings,
      @NonNull Button btnSync, @NonNull Button btnTogglePause, @NonNull ImageButton btnToggleUi,
      @NonNull ImageButton btnWifi, @NonNull Button btnZoomIn, @NonNull Button btnZoomOut,
      @NonNull LinearLayout headerBar, @NonNull LinearLayout leftControls,
      @NonNull FrameLayout licenseContainer, @NonNull FrameLayout mapSplash,
      @NonNull ImageView mapSplashLogo, @NonNull MapView mapView, @NonNull Button measureClear,
      @NonNull Button measureClose, @NonNull LinearLayout measurePanel,
      @NonNull TextView measureResult, @NonNull LinearLayout rightControls,
      @NonNull LinearLayout rowZoomWifi, @NonNull ScaleBarView scaleBar, @NonNull TextView status,
      @NonNull View statusPulse) {
    this.rootView = rootView;
    this.alarmBanner = alarmBanner;
    this.bottomControlsGroup = bottomControlsGroup;
    this.btnCenterToData = btnCenterToData;
    this.btnClearTracks = btnClearTracks;
    this.btnLayers = btnLayers;
    this.btnLogs = btnLogs;
    this.btnMeasure = btnMeasure;
    this.btnMessage = btnMessage;
    this.btnSettings = btnSettings;
    this.btnSync = btnSync;
    this.btnTogglePause = btnTogglePause;
    this.btnToggleUi = btnToggleUi;
    this.btnWifi = btnWifi;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.headerBar = headerBar;
    this.leftControls = leftControls;
    this.licenseContainer = licenseContainer;
    this.mapSplash = mapSplash;
    this.mapSplashLogo = mapSplashLogo;
    this.mapView = mapView;
    this.measureClear = measureClear;
    this.measureClose = measureClose;
    this.measurePanel = measurePanel;
    this.measureResult = measureResult;
    this.rightControls = rightControls;
    this.rowZoomWifi = rowZoomWifi;
    this.scaleBar = scaleBar;
    this.status = status;
    this.statusPulse = statusPulse;
  }

  /**
   * Returns the view that bind received, not a copy. This is the view to put on screen.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters are not resolved against any
   * container, and the result is attached nowhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always passes attachToRoot false and attaches by hand. That way inflater.inflate returns the
   * layout's own root rather than the parent, and bind needs that root. A non-null parent still
   * supplies the layout parameters.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null or this throws a NullPointerException.
      // The view is attached before bind runs, so if bind then throws, the view stays in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Inflates nothing itself; it works on any tree whose root is a ConstraintLayout holding all
   * thirty ids. For example, if btnSync is missing, the nine lookups before it succeed and id
   * still holds R.id.btnSync at the break, so the thrown message ends with that resource's name.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the failing id, which is reported below.
    int id;
    missingId: {
      id = R.id.alarmBanner;
      // findChildViewById is generic, so the cast to the declared type happens at this assignment.
      // A view of another class under this id throws ClassCastException here rather than being
      // reported as missing; the same holds for every lookup below.
      TextView alarmBanner = ViewBindings.findChildViewById(rootView, id);
      if (alarmBanner == null) {
        break missingId;
      }

      id = R.id.bottomControlsGroup;
      Group bottomControlsGroup = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlsGroup == null) {
        break missingId;
      }

      id = R.id.btnCenterToData;
      Button btnCenterToData = ViewBindings.findChildViewById(rootView, id);
      if (btnCenterToData == null) {
        break missingId;
      }

      id = R.id.btnClearTracks;
      Button btnClearTracks = ViewBindings.findChildViewById(rootView, id);
      if (btnClearTracks == null) {
        break missingId;
      }

      id = R.id.btnLayers;
      ImageButton btnLayers = ViewBindings.findChildViewById(rootView, id);
      if (btnLayers == null) {
        break missingId;
      }

      id = R.id.btnLogs;
      Button btnLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnLogs == null) {
        break missingId;
      }

      id = R.id.btnMeasure;
      ImageButton btnMeasure = ViewBindings.findChildViewById(rootView, id);
      if (btnMeasure == null) {
        break missingId;
      }

      id = R.id.btnMessage;
      Button btnMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnMessage == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnSync;
      Button btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.btnTogglePause;
      Button btnTogglePause = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePause == null) {
        break missingId;
      }

      id = R.id.btnToggleUi;
      ImageButton btnToggleUi = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleUi == null) {
        break missingId;
      }

      id = R.id.btnWifi;
      ImageButton btnWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnWifi == null) {
        break missingId;
      }

      id = R.id.btnZoomIn;
      Button btnZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btnZoomOut;
      Button btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.headerBar;
      LinearLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.leftControls;
      LinearLayout leftControls = ViewBindings.findChildViewById(rootView, id);
      if (leftControls == null) {
        break missingId;
      }

      id = R.id.license_container;
      FrameLayout licenseContainer = ViewBindings.findChildViewById(rootView, id);
      if (licenseContainer == null) {
        break missingId;
      }

      id = R.id.mapSplash;
      FrameLayout mapSplash = ViewBindings.findChildViewById(rootView, id);
      if (mapSplash == null) {
        break missingId;
      }

      id = R.id.mapSplashLogo;
      ImageView mapSplashLogo = ViewBindings.findChildViewById(rootView, id);
      if (mapSplashLogo == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.measureClear;
      Button measureClear = ViewBindings.findChildViewById(rootView, id);
      if (measureClear == null) {
        break missingId;
      }

      id = R.id.measureClose;
      Button measureClose = ViewBindings.findChildViewById(rootView, id);
      if (measureClose == null) {
        break missingId;
      }

      id = R.id.measurePanel;
      LinearLayout measurePanel = ViewBindings.findChildViewById(rootView, id);
      if (measurePanel == null) {
        break missingId;
      }

      id = R.id.measureResult;
      TextView measureResult = ViewBindings.findChildViewById(rootView, id);
      if (measureResult == null) {
        break missingId;
      }

      id = R.id.rightControls;
      LinearLayout rightControls = ViewBindings.findChildViewById(rootView, id);
      if (rightControls == null) {
        break missingId;
      }

      id = R.id.rowZoomWifi;
      LinearLayout rowZoomWifi = ViewBindings.findChildViewById(rootView, id);
      if (rowZoomWifi == null) {
        break missingId;
      }

      id = R.id.scaleBar;
      ScaleBarView scaleBar = ViewBindings.findChildViewById(rootView, id);
      if (scaleBar == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.statusPulse;
      View statusPulse = ViewBindings.findChildViewById(rootView, id);
      if (statusPulse == null) {
        break missingId;
      }

      // Reached only when all thirty lookups have succeeded. The root cast comes last, so a tree
      // that has every id but a root of another class fails with ClassCastException, not with the
      // missing-view message.
      return new ActivityMainBinding((ConstraintLayout) rootView, alarmBanner, bottomControlsGroup,
          btnCenterToData, btnClearTracks, btnLayers, btnLogs, btnMeasure, btnMessage, btnSettings,
          btnSync, btnTogglePause, btnToggleUi, btnWifi, btnZoomIn, btnZoomOut, headerBar,
          leftControls, licenseContainer, mapSplash, mapSplashLogo, mapView, measureClear,
          measureClose, measurePanel, measureResult, rightControls, rowZoomWifi, scaleBar, status,
          statusPulse);
    }
    // Turns the numeric id into its package:type/name form, for example
    // com.example.uwisviewer:id/btnSync, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing here catches this, so a missing view surfaces to whoever called bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
