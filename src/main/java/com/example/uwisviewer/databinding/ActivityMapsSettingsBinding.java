/*
 * Gives typed handles to the views of the activity_maps_settings layout, built the same way:
 * inflate creates the view tree and bind either fills every field or throws. bind checks thirteen
 * child ids in a fixed order. The root field is not looked up at all; it is the root view itself,
 * so it and getRoot return the same object. A missing id ends bind with a NullPointerException
 * naming that id's resource.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;
import com.google.android.material.button.MaterialButton;

/**
 * Instances come only from bind, because the constructor is private, so every field is non-null
 * once built.
 */
public final class ActivityMapsSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as MaterialButton, which is stricter than the plain Button used for the other two add
   * buttons. A plain Button under this id would fail the cast in bind.
   */
  @NonNull
  public final MaterialButton btnAddGeoTiff;

  @NonNull
  public final Button btnAddMbtiles;

  @NonNull
  public final Button btnAddXyz;

  @NonNull
  public final RadioGroup groupBase;

  @NonNull
  public final LinearLayout headerBar;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final RadioButton rbOsm;

  @NonNull
  public final RadioButton rbSat;

  /**
   * Same object as rootView, set by a cast in bind rather than by an id lookup, so it can never be
   * reported as missing.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final LinearLayout sectionBaseMap;

  @NonNull
  public final LinearLayout sectionCustom;

  @NonNull
  public final TextView titleBase;

  @NonNull
  public final TextView titleCustom;

  /**
   * Does no checking; it trusts bind to have resolved every argument.
   */
  private ActivityMapsSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnAddGeoTiff, @NonNull Button btnAddMbtiles,
      @NonNull Button btnAddXyz, @NonNull RadioGroup groupBase, @NonNull LinearLayout headerBar,
      @NonNull LinearLayout listContainer, @NonNull RadioButton rbOsm, @NonNull RadioButton rbSat,
      @NonNull ConstraintLayout root, @NonNull NestedScrollView scroll,
      @NonNull LinearLayout sectionBaseMap, @NonNull LinearLayout sectionCustom,
      @NonNull TextView titleBase, @NonNull TextView titleCustom) {
    this.rootView = rootView;
    this.btnAddGeoTiff = btnAddGeoTiff;
    this.btnAddMbtiles = btnAddMbtiles;
    this.btnAddXyz = btnAddXyz;
    this.groupBase = groupBase;
    this.headerBar = headerBar;
    this.listContainer = listContainer;
    this.rbOsm = rbOsm;
    this.rbSat = rbSat;
    this.root = root;
    this.scroll = scroll;
    this.sectionBaseMap = sectionBaseMap;
    this.sectionCustom = sectionCustom;
    this.titleBase = titleBase;
    this.titleCustom = titleCustom;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root's layout parameters are not resolved against a container, and the
   * view is left unattached.
   */
  @NonNull
  public static ActivityMapsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the returned view is the layout root that bind expects.
   * When attachToParent is true, parent must be non-null, and the view stays attached even if bind
   * then throws.
   */
  @NonNull
  public static ActivityMapsSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_maps_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if rbSat is missing, the seven lookups before it succeed, id holds R.id.rbSat at the
   * break, and the exception names that resource.
   */
  @NonNull
  public static ActivityMapsSettingsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the failing id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnAddGeoTiff;
      // The generic lookup casts at this assignment, so a view of the wrong class throws
      // ClassCastException here instead of being treated as missing.
      MaterialButton btnAddGeoTiff = ViewBindings.findChildViewById(rootView, id);
      if (btnAddGeoTiff == null) {
        break missingId;
      }

      id = R.id.btnAddMbtiles;
      Button btnAddMbtiles = ViewBindings.findChildViewById(rootView, id);
      if (btnAddMbtiles == null) {
        break missingId;
      }

      id = R.id.btnAddXyz;
      Button btnAddXyz = ViewBindings.findChildViewById(rootView, id);
      if (btnAddXyz == null) {
        break missingId;
      }

      id = R.id.groupBase;
      RadioGroup groupBase = ViewBindings.findChildViewById(rootView, id);
      if (groupBase == null) {
        break missingId;
      }

      id = R.id.headerBar;
      LinearLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.listContainer;
      LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.rbOsm;
      RadioButton rbOsm = ViewBindings.findChildViewById(rootView, id);
      if (rbOsm == null) {
        break missingId;
      }

      id = R.id.rbSat;
      RadioButton rbSat = ViewBindings.findChildViewById(rootView, id);
      if (rbSat == null) {
        break missingId;
      }

      // This cast sits between the lookups, so a root of another class throws ClassCastException
      // before scroll and the ids after it are checked. An id missing earlier in the order is
      // still reported first.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.sectionBaseMap;
      LinearLayout sectionBaseMap = ViewBindings.findChildViewById(rootView, id);
      if (sectionBaseMap == null) {
        break missingId;
      }

      id = R.id.sectionCustom;
      LinearLayout sectionCustom = ViewBindings.findChildViewById(rootView, id);
      if (sectionCustom == null) {
        break missingId;
      }

      id = R.id.titleBase;
      TextView titleBase = ViewBindings.findChildViewById(rootView, id);
      if (titleBase == null) {
        break missingId;
      }

      id = R.id.titleCustom;
      TextView titleCustom = ViewBindings.findChildViewById(rootView, id);
      if (titleCustom == null) {
        break missingId;
      }

      // rootView is cast a second time for the private field, so that argument and root are the
      // same object.
      return new ActivityMapsSettingsBinding((ConstraintLayout) rootView, btnAddGeoTiff,
          btnAddMbtiles, btnAddXyz, groupBase, headerBar, listContainer, rbOsm, rbSat, root, scroll,
          sectionBaseMap, sectionCustom, titleBase, titleCustom);
    }
    // Gives the id in package:type/name form so the message names the missing view rather than a
    // bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
