/*
 * Maps the views of the activity_main layout onto typed fields so callers reach each widget
 * without their own id lookups. A caller either inflates the layout through one of the inflate
 * overloads, both of which end in bind, or hands an already inflated root straight to bind. bind
 * looks up eighteen child views by id in a fixed order and builds the instance only when every
 * lookup succeeds. The first missing view stops the search and raises an exception naming its id.
 * The instance keeps no state beyond final references to the root and those views.
 */
package com.elvizo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvizo.app.R;

/**
 * Enlaza las vistas del layout activity_main
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot, typed as ScrollView so callers get the concrete
   * root without casting.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public view field is final, and because bind constructs an instance only after all
   * lookups succeed, none of them ever holds null.
   */
  @NonNull
  public final Button btnAgreement;

  @NonNull
  public final Button btnAutoStartSetting;

  @NonNull
  public final Button btnBatterySetting;

  @NonNull
  public final Button btnPrivacy;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnTestEmail;

  @NonNull
  public final Button btnTestNetwork;

  @NonNull
  public final Button btnTestSensor;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final LinearLayout layoutSettings;

  @NonNull
  public final Switch swAutoStart;

  @NonNull
  public final Switch swBatteryOptimize;

  @NonNull
  public final Switch swMonitoring;

  @NonNull
  public final TextView tvDeviceInfo;

  @NonNull
  public final TextView tvLastActivity;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so instances come only from bind, which passes references already checked for null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnAgreement,
      @NonNull Button btnAutoStartSetting, @NonNull Button btnBatterySetting,
      @NonNull Button btnPrivacy, @NonNull Button btnSave, @NonNull Button btnTestEmail,
      @NonNull Button btnTestNetwork, @NonNull Button btnTestSensor, @NonNull EditText etEmail,
      @NonNull EditText etName, @NonNull EditText etPhone, @NonNull LinearLayout layoutSettings,
      @NonNull Switch swAutoStart, @NonNull Switch swBatteryOptimize, @NonNull Switch swMonitoring,
      @NonNull TextView tvDeviceInfo, @NonNull TextView tvLastActivity, @NonNull TextView tvStatus) {
    // Only assignments happen here; no view is searched or validated, since every check runs in
    // bind before this constructor is reached.
    this.rootView = rootView;
    this.btnAgreement = btnAgreement;
    this.btnAutoStartSetting = btnAutoStartSetting;
    this.btnBatterySetting = btnBatterySetting;
    this.btnPrivacy = btnPrivacy;
    this.btnSave = btnSave;
    this.btnTestEmail = btnTestEmail;
    this.btnTestNetwork = btnTestNetwork;
    this.btnTestSensor = btnTestSensor;
    this.etEmail = etEmail;
    this.etName = etName;
    this.etPhone = etPhone;
    this.layoutSettings = layoutSettings;
    this.swAutoStart = swAutoStart;
    this.swBatteryOptimize = swBatteryOptimize;
    this.swMonitoring = swMonitoring;
    this.tvDeviceInfo = tvDeviceInfo;
    this.tvLastActivity = tvLastActivity;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same view that was passed to bind, not a copy.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attach false means the inflated root gets no layout params from a parent
    // and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attaching, because inflate with attach true would
    // return the parent instead of the layout's root, and bind needs the root itself to cast it
    // and search beneath it; passing parent here still lets the root take layout params from it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing view is reported only once the root already sits
    // in parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // A failed lookup breaks out of this labelled block with id still holding the failing resource
    // id, while success returns from inside it, so the code after the block runs only on failure.
    missingId: {
      id = R.id.btnAgreement;
      // ViewBindings.findChildViewById searches beneath rootView and yields null when no view
      // there has this id.
      Button btnAgreement = ViewBindings.findChildViewById(rootView, id);
      if (btnAgreement == null) {
        break missingId;
      }

      // Lookups run in declaration order, so if several views are missing only the first is
      // reported, for example btnAgreement before btnAutoStartSetting.
      id = R.id.btnAutoStartSetting;
      Button btnAutoStartSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoStartSetting == null) {
        break missingId;
      }

      id = R.id.btnBatterySetting;
      Button btnBatterySetting = ViewBindings.findChildViewById(rootView, id);
      if (btnBatterySetting == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      Button btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTestEmail;
      Button btnTestEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnTestEmail == null) {
        break missingId;
      }

      id = R.id.btnTestNetwork;
      Button btnTestNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnTestNetwork == null) {
        break missingId;
      }

      id = R.id.btnTestSensor;
      Button btnTestSensor = ViewBindings.findChildViewById(rootView, id);
      if (btnTestSensor == null) {
        break missingId;
      }

      id = R.id.etEmail;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etName;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etPhone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.layoutSettings;
      LinearLayout layoutSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutSettings == null) {
        break missingId;
      }

      id = R.id.swAutoStart;
      Switch swAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (swAutoStart == null) {
        break missingId;
      }

      id = R.id.swBatteryOptimize;
      Switch swBatteryOptimize = ViewBindings.findChildViewById(rootView, id);
      if (swBatteryOptimize == null) {
        break missingId;
      }

      id = R.id.swMonitoring;
      Switch swMonitoring = ViewBindings.findChildViewById(rootView, id);
      if (swMonitoring == null) {
        break missingId;
      }

      id = R.id.tvDeviceInfo;
      TextView tvDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceInfo == null) {
        break missingId;
      }

      id = R.id.tvLastActivity;
      TextView tvLastActivity = ViewBindings.findChildViewById(rootView, id);
      if (tvLastActivity == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; any other root type passes every
      // lookup and then fails here with ClassCastException.
      return new ActivityMainBinding((ScrollView) rootView, btnAgreement, btnAutoStartSetting,
          btnBatterySetting, btnPrivacy, btnSave, btnTestEmail, btnTestNetwork, btnTestSensor,
          etEmail, etName, etPhone, layoutSettings, swAutoStart, swBatteryOptimize, swMonitoring,
          tvDeviceInfo, tvLastActivity, tvStatus);
    }
    // getResourceName turns the numeric id into a readable name of the form package:type/entry,
    // for example naming etPhone if that was the first lookup to return null.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers never receive a partially bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
