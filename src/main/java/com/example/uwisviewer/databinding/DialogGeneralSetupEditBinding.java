/*
 * Holds typed references to the views of the general-setup edit layout, so callers reach them
 * without doing their own id lookups. The inflate overloads build the tree from
 * R.layout.dialog_general_setup_edit and pass its root to bind. bind looks up all thirty child
 * views by id, in a fixed order, and passes them to the private constructor. A binding therefore
 * exists only when every required view was found; otherwise bind throws, naming the first missing
 * id. getRoot returns the ScrollView at the top of that tree.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

/**
 * Every field is final and is set once by the constructor, so a binding points at the same views
 * for its whole life.
 */
public final class DialogGeneralSetupEditBinding implements ViewBinding {
  /**
   * The top of the inflated tree. It is private and exposed through getRoot, so the ViewBinding
   * contract returns it already typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field comes from a successful lookup in bind, so none is null on a
   * constructed binding. Each field name matches the R.id name used to find it.
   */
  @NonNull
  public final Button btnApplyBuoyPositions;

  @NonNull
  public final Button btnLoadFromStorage;

  @NonNull
  public final Button btnMainClear;

  @NonNull
  public final Button btnMainPickOnMap;

  @NonNull
  public final Button btnMainUseCurrentGps;

  @NonNull
  public final Button btnSaveToStorage;

  @NonNull
  public final Button btnSupport1Clear;

  @NonNull
  public final Button btnSupport1PickOnMap;

  @NonNull
  public final Button btnSupport1UseCurrentGps;

  @NonNull
  public final Button btnSupport2Clear;

  @NonNull
  public final Button btnSupport2PickOnMap;

  @NonNull
  public final Button btnSupport2UseCurrentGps;

  @NonNull
  public final EditText etMainLat;

  @NonNull
  public final EditText etMainLon;

  @NonNull
  public final EditText etSupport1Id;

  @NonNull
  public final EditText etSupport1Lat;

  @NonNull
  public final EditText etSupport1Lon;

  @NonNull
  public final EditText etSupport2Id;

  @NonNull
  public final EditText etSupport2Lat;

  @NonNull
  public final EditText etSupport2Lon;

  @NonNull
  public final RadioButton rbFullService;

  @NonNull
  public final RadioButton rbOptimizedSpeed;

  @NonNull
  public final SeekBar sbSalinity;

  @NonNull
  public final SeekBar sbTemperature;

  @NonNull
  public final TextView tvBuoyPositionsStatus;

  @NonNull
  public final TextView tvDiversCount;

  @NonNull
  public final TextView tvDynamicMarksCount;

  @NonNull
  public final TextView tvSalinityValue;

  @NonNull
  public final TextView tvStaticMarksCount;

  @NonNull
  public final TextView tvTemperatureValue;

  /**
   * The constructor is private, so bind is the only way to create an instance, and its null checks
   * guard every argument passed here.
   */
  private DialogGeneralSetupEditBinding(@NonNull ScrollView rootView,
      @NonNull Button btnApplyBuoyPositions, @NonNull Button btnLoadFromStorage,
      @NonNull Button btnMainClear, @NonNull Button btnMainPickOnMap,
      @NonNull Button btnMainUseCurrentGps, @NonNull Button btnSaveToStorage,
      @NonNull Button btnSupport1Clear, @NonNull Button btnSupport1PickOnMap,
      @NonNull Button btnSupport1UseCurrentGps, @NonNull Button btnSupport2Clear,
      @NonNull Button btnSupport2PickOnMap, @NonNull Button btnSupport2UseCurrentGps,
      @NonNull EditText etMainLat, @NonNull EditText etMainLon, @NonNull EditText etSupport1Id,
      @NonNull EditText etSupport1Lat, @NonNull EditText etSupport1Lon,
      @NonNull EditText etSupport2Id, @NonNull EditText etSupport2Lat,
      @NonNull EditText etSupport2Lon, @NonNull RadioButton rbFullService,
      @NonNull RadioButton rbOptimizedSpeed, @NonNull SeekBar sbSalinity,
      @NonNull SeekBar sbTemperature, @NonNull TextView tvBuoyPositionsStatus,
      @NonNull TextView tvDiversCount, @NonNull TextView tvDynamicMarksCount,
      @NonNull TextView tvSalinityValue, @NonNull TextView tvStaticMarksCount,
      @NonNull TextView tvTemperatureValue) {
    this.rootView = rootView;
    this.btnApplyBuoyPositions = btnApplyBuoyPositions;
    this.btnLoadFromStorage = btnLoadFromStorage;
    this.btnMainClear = btnMainClear;
    this.btnMainPickOnMap = btnMainPickOnMap;
    this.btnMainUseCurrentGps = btnMainUseCurrentGps;
    this.btnSaveToStorage = btnSaveToStorage;
    this.btnSupport1Clear = btnSupport1Clear;
    this.btnSupport1PickOnMap = btnSupport1PickOnMap;
    this.btnSupport1UseCurrentGps = btnSupport1UseCurrentGps;
    this.btnSupport2Clear = btnSupport2Clear;
    this.btnSupport2PickOnMap = btnSupport2PickOnMap;
    this.btnSupport2UseCurrentGps = btnSupport2UseCurrentGps;
    this.etMainLat = etMainLat;
    this.etMainLon = etMainLon;
    this.etSupport1Id = etSupport1Id;
    this.etSupport1Lat = etSupport1Lat;
    this.etSupport1Lon = etSupport1Lon;
    this.etSupport2Id = etSupport2Id;
    this.etSupport2Lat = etSupport2Lat;
    this.etSupport2Lon = etSupport2Lon;
    this.rbFullService = rbFullService;
    this.rbOptimizedSpeed = rbOptimizedSpeed;
    this.sbSalinity = sbSalinity;
    this.sbTemperature = sbTemperature;
    this.tvBuoyPositionsStatus = tvBuoyPositionsStatus;
    this.tvDiversCount = tvDiversCount;
    this.tvDynamicMarksCount = tvDynamicMarksCount;
    this.tvSalinityValue = tvSalinityValue;
    this.tvStaticMarksCount = tvStaticMarksCount;
    this.tvTemperatureValue = tvTemperatureValue;
  }

  /**
   * Returns the same view that bind received, after bind has cast it to ScrollView.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is not
   * attached anywhere. The caller must add getRoot to a view hierarchy itself.
   */
  @NonNull
  public static DialogGeneralSetupEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because attaching calls parent.addView.
   */
  @NonNull
  public static DialogGeneralSetupEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout's own root rather than the
    // parent. A non-null parent only supplies layout parameters here, and attaching is done by
    // hand below.
    View root = inflater.inflate(R.layout.dialog_general_setup_edit, parent, false);
    // The view is added before bind runs. If a required view is missing, the exception comes after
    // the root is already in the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind performs every lookup, so inflate fails in the same way bind does when the layout lacks
    // a view.
    return bind(root);
  }

  /**
   * Works on any already-inflated tree, provided rootView is a ScrollView that contains all thirty
   * ids.
   */
  @NonNull
  public static DialogGeneralSetupEditBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Each step stores its id in id before searching, so a break leaves id holding the failed
      // lookup. Lookups run in field order and stop at the first null. For example, if both
      // etMainLat and tvDiversCount were absent, the break at etMainLat fires first and the error
      // names only etMainLat. After that view is added, the next call would report tvDiversCount.
      id = R.id.btnApplyBuoyPositions;
      // ViewBindings.findChildViewById returns null when no view with this id is found under
      // rootView, and that null triggers the break.
      Button btnApplyBuoyPositions = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyBuoyPositions == null) {
        break missingId;
      }

      id = R.id.btnLoadFromStorage;
      Button btnLoadFromStorage = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadFromStorage == null) {
        break missingId;
      }

      id = R.id.btnMainClear;
      Button btnMainClear = ViewBindings.findChildViewById(rootView, id);
      if (btnMainClear == null) {
        break missingId;
      }

      id = R.id.btnMainPickOnMap;
      Button btnMainPickOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnMainPickOnMap == null) {
        break missingId;
      }

      id = R.id.btnMainUseCurrentGps;
      Button btnMainUseCurrentGps = ViewBindings.findChildViewById(rootView, id);
      if (btnMainUseCurrentGps == null) {
        break missingId;
      }

      id = R.id.btnSaveToStorage;
      Button btnSaveToStorage = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveToStorage == null) {
        break missingId;
      }

      id = R.id.btnSupport1Clear;
      Button btnSupport1Clear = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport1Clear == null) {
        break missingId;
      }

      id = R.id.btnSupport1PickOnMap;
      Button btnSupport1PickOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport1PickOnMap == null) {
        break missingId;
      }

      id = R.id.btnSupport1UseCurrentGps;
      Button btnSupport1UseCurrentGps = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport1UseCurrentGps == null) {
        break missingId;
      }

      id = R.id.btnSupport2Clear;
      Button btnSupport2Clear = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport2Clear == null) {
        break missingId;
      }

      id = R.id.btnSupport2PickOnMap;
      Button btnSupport2PickOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport2PickOnMap == null) {
        break missingId;
      }

      id = R.id.btnSupport2UseCurrentGps;
      Button btnSupport2UseCurrentGps = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport2UseCurrentGps == null) {
        break missingId;
      }

      id = R.id.etMainLat;
      EditText etMainLat = ViewBindings.findChildViewById(rootView, id);
      if (etMainLat == null) {
        break missingId;
      }

      id = R.id.etMainLon;
      EditText etMainLon = ViewBindings.findChildViewById(rootView, id);
      if (etMainLon == null) {
        break missingId;
      }

      id = R.id.etSupport1Id;
      EditText etSupport1Id = ViewBindings.findChildViewById(rootView, id);
      if (etSupport1Id == null) {
        break missingId;
      }

      id = R.id.etSupport1Lat;
      EditText etSupport1Lat = ViewBindings.findChildViewById(rootView, id);
      if (etSupport1Lat == null) {
        break missingId;
      }

      id = R.id.etSupport1Lon;
      EditText etSupport1Lon = ViewBindings.findChildViewById(rootView, id);
      if (etSupport1Lon == null) {
        break missingId;
      }

      id = R.id.etSupport2Id;
      EditText etSupport2Id = ViewBindings.findChildViewById(rootView, id);
      if (etSupport2Id == null) {
        break missingId;
      }

      id = R.id.etSupport2Lat;
      EditText etSupport2Lat = ViewBindings.findChildViewById(rootView, id);
      if (etSupport2Lat == null) {
        break missingId;
      }

      id = R.id.etSupport2Lon;
      EditText etSupport2Lon = ViewBindings.findChildViewById(rootView, id);
      if (etSupport2Lon == null) {
        break missingId;
      }

      id = R.id.rbFullService;
      RadioButton rbFullService = ViewBindings.findChildViewById(rootView, id);
      if (rbFullService == null) {
        break missingId;
      }

      id = R.id.rbOptimizedSpeed;
      RadioButton rbOptimizedSpeed = ViewBindings.findChildViewById(rootView, id);
      if (rbOptimizedSpeed == null) {
        break missingId;
      }

      id = R.id.sbSalinity;
      SeekBar sbSalinity = ViewBindings.findChildViewById(rootView, id);
      if (sbSalinity == null) {
        break missingId;
      }

      id = R.id.sbTemperature;
      SeekBar sbTemperature = ViewBindings.findChildViewById(rootView, id);
      if (sbTemperature == null) {
        break missingId;
      }

      id = R.id.tvBuoyPositionsStatus;
      TextView tvBuoyPositionsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBuoyPositionsStatus == null) {
        break missingId;
      }

      id = R.id.tvDiversCount;
      TextView tvDiversCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDiversCount == null) {
        break missingId;
      }

      id = R.id.tvDynamicMarksCount;
      TextView tvDynamicMarksCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDynamicMarksCount == null) {
        break missingId;
      }

      id = R.id.tvSalinityValue;
      TextView tvSalinityValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSalinityValue == null) {
        break missingId;
      }

      id = R.id.tvStaticMarksCount;
      TextView tvStaticMarksCount = ViewBindings.findChildViewById(rootView, id);
      if (tvStaticMarksCount == null) {
        break missingId;
      }

      id = R.id.tvTemperatureValue;
      TextView tvTemperatureValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTemperatureValue == null) {
        break missingId;
      }

      // Reached only after all thirty lookups succeed. The cast requires rootView itself to be a
      // ScrollView; any other root type throws ClassCastException here, even when every child was
      // found.
      return new DialogGeneralSetupEditBinding((ScrollView) rootView, btnApplyBuoyPositions,
          btnLoadFromStorage, btnMainClear, btnMainPickOnMap, btnMainUseCurrentGps,
          btnSaveToStorage, btnSupport1Clear, btnSupport1PickOnMap, btnSupport1UseCurrentGps,
          btnSupport2Clear, btnSupport2PickOnMap, btnSupport2UseCurrentGps, etMainLat, etMainLon,
          etSupport1Id, etSupport1Lat, etSupport1Lon, etSupport2Id, etSupport2Lat, etSupport2Lon,
          rbFullService, rbOptimizedSpeed, sbSalinity, sbTemperature, tvBuoyPositionsStatus,
          tvDiversCount, tvDynamicMarksCount, tvSalinityValue, tvStaticMarksCount,
          tvTemperatureValue);
    }
    // Reached only through a break. getResourceName turns the numeric id into its resource name,
    // so the message shows a readable name instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here stops a missing view at bind time, instead of later as a null field at first
    // use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
