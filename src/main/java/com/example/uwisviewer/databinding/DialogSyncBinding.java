/*
 * Holds typed references to the views of the sync layout: three buttons, a check box, an edit
 * field, a RecyclerView and two text views. inflate builds the tree from R.layout.dialog_sync and
 * passes its root to bind. bind looks up all eight views in field order and throws for the first
 * one missing, so a constructed binding has no null fields.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class DialogSyncBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAuth;

  @NonNull
  public final Button btnRequestSetup;

  @NonNull
  public final Button btnSystemSetupEditor;

  @NonNull
  public final CheckBox cbRememberPassword;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final RecyclerView rvSyncLog;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSyncLogTitle;

  /**
   * Called only from bind, after every lookup has succeeded.
   */
  private DialogSyncBinding(@NonNull ScrollView rootView, @NonNull Button btnAuth,
      @NonNull Button btnRequestSetup, @NonNull Button btnSystemSetupEditor,
      @NonNull CheckBox cbRememberPassword, @NonNull EditText etPassword,
      @NonNull RecyclerView rvSyncLog, @NonNull TextView tvStatus,
      @NonNull TextView tvSyncLogTitle) {
    this.rootView = rootView;
    this.btnAuth = btnAuth;
    this.btnRequestSetup = btnRequestSetup;
    this.btnSystemSetupEditor = btnSystemSetupEditor;
    this.cbRememberPassword = cbRememberPassword;
    this.etPassword = etPassword;
    this.rvSyncLog = rvSyncLog;
    this.tvStatus = tvStatus;
    this.tvSyncLogTitle = tvSyncLogTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given a container's layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false, so the returned view is the layout's own root. When
    // attachToParent is true, parent must be non-null, since addView is called on it before bind.
    View root = inflater.inflate(R.layout.dialog_sync, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSyncBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Lookup order decides which id is reported when several are missing. A layout lacking both
      // btnAuth and tvStatus reports btnAuth.
      id = R.id.btnAuth;
      Button btnAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnAuth == null) {
        break missingId;
      }

      id = R.id.btnRequestSetup;
      Button btnRequestSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestSetup == null) {
        break missingId;
      }

      id = R.id.btnSystemSetupEditor;
      Button btnSystemSetupEditor = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemSetupEditor == null) {
        break missingId;
      }

      id = R.id.cbRememberPassword;
      CheckBox cbRememberPassword = ViewBindings.findChildViewById(rootView, id);
      if (cbRememberPassword == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.rvSyncLog;
      // Found like any other view. Its adapter and layout manager are not set here, so it shows no
      // rows until the caller supplies them.
      RecyclerView rvSyncLog = ViewBindings.findChildViewById(rootView, id);
      if (rvSyncLog == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSyncLogTitle;
      TextView tvSyncLogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncLogTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ScrollView; otherwise a ClassCastException is
      // thrown here.
      return new DialogSyncBinding((ScrollView) rootView, btnAuth, btnRequestSetup,
          btnSystemSetupEditor, cbRememberPassword, etPassword, rvSyncLog, tvStatus,
          tvSyncLogTitle);
    }
    // Reached only by a break. The numeric id left in id becomes its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
