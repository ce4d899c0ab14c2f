/*
 * Collects the views of the activity_token layout into one object with a typed field for each
 * control, so calling code can reach every widget without its own lookups. Both inflate overloads
 * build the view tree and pass it to bind. bind looks up each required child by resource ID in a
 * fixed order and creates the binding only once every lookup has succeeded. The root must itself
 * be a CoordinatorLayout, and that one object fills both the private field returned by getRoot and
 * the public tokenRoot field. If any child is absent, bind throws a NullPointerException that
 * names the missing resource.
 */
package com.wireguard.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.wireguard.android.R;

public final class ActivityTokenBinding implements ViewBinding {
  /**
   * Kept private so that getRoot is the single accessor for it; it holds the same object as
   * tokenRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final MaterialButton importTokenButton;

  @NonNull
  public final MaterialSwitch piHoleSwitch;

  @NonNull
  public final TextInputEditText proxyInput;

  @NonNull
  public final TextInputLayout proxyInputLayout;

  @NonNull
  public final MaterialButton refreshServersButton;

  @NonNull
  public final MaterialButton refreshTokenStatusButton;

  @NonNull
  public final LinearLayout serverListContainer;

  @NonNull
  public final TextView serverSelectionStatus;

  @NonNull
  public final MaterialSwitch socksRouteToVpnSwitch;

  @NonNull
  public final MaterialSwitch socksSwitch;

  /**
   * Typed as a plain View because bind accepts a view of any class under this ID.
   */
  @NonNull
  public final View statusIndicator;

  @NonNull
  public final LinearLayout statusRow;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialCardView tokenCard;

  @NonNull
  public final TextInputEditText tokenInput;

  @NonNull
  public final TextInputLayout tokenInputLayout;

  /**
   * Unlike the other fields, this one is not found by ID; it is the root view passed to bind, cast
   * to its layout class.
   */
  @NonNull
  public final CoordinatorLayout tokenRoot;

  @NonNull
  public final MaterialToolbar tokenToolbar;

  @NonNull
  public final LinearLayout tokenUsageCard;

  @NonNull
  public final TextView tokenUsageDetail;

  @NonNull
  public final TextView tokenUsageSummary;

  @NonNull
  public final MaterialSwitch vpnRouteToSocksSwitch;

  /**
   * Private, so the only way to get an instance is through bind, which calls this only after every
   * lookup has returned a non-null view.
   */
  private ActivityTokenBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton connectButton, @NonNull MaterialButton importTokenButton,
      @NonNull MaterialSwitch piHoleSwitch, @NonNull TextInputEditText proxyInput,
      @NonNull TextInputLayout proxyInputLayout, @NonNull MaterialButton refreshServersButton,
      @NonNull MaterialButton refreshTokenStatusButton, @NonNull LinearLayout serverListContainer,
      @NonNull TextView serverSelectionStatus, @NonNull MaterialSwitch socksRouteToVpnSwitch,
      @NonNull MaterialSwitch socksSwitch, @NonNull View statusIndicator,
      @NonNull LinearLayout statusRow, @NonNull TextView statusText,
      @NonNull MaterialCardView tokenCard, @NonNull TextInputEditText tokenInput,
      @NonNull TextInputLayout tokenInputLayout, @NonNull CoordinatorLayout tokenRoot,
      @NonNull MaterialToolbar tokenToolbar, @NonNull LinearLayout tokenUsageCard,
      @NonNull TextView tokenUsageDetail, @NonNull TextView tokenUsageSummary,
      @NonNull MaterialSwitch vpnRouteToSocksSwitch) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.importTokenButton = importTokenButton;
    this.piHoleSwitch = piHoleSwitch;
    this.proxyInput = proxyInput;
    this.proxyInputLayout = proxyInputLayout;
    this.refreshServersButton = refreshServersButton;
    this.refreshTokenStatusButton = refreshTokenStatusButton;
    this.serverListContainer = serverListContainer;
    this.serverSelectionStatus = serverSelectionStatus;
    this.socksRouteToVpnSwitch = socksRouteToVpnSwitch;
    this.socksSwitch = socksSwitch;
    this.statusIndicator = statusIndicator;
    this.statusRow = statusRow;
    this.statusText = statusText;
    this.tokenCard = tokenCard;
    this.tokenInput = tokenInput;
    this.tokenInputLayout = tokenInputLayout;
    this.tokenRoot = tokenRoot;
    this.tokenToolbar = tokenToolbar;
    this.tokenUsageCard = tokenUsageCard;
    this.tokenUsageDetail = tokenUsageDetail;
    this.tokenUsageSummary = tokenUsageSummary;
    this.vpnRouteToSocksSwitch = vpnRouteToSocksSwitch;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTokenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root receives no layout parameters from a container and is
    // attached nowhere; the caller decides where getRoot's view goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTokenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false and attaches by hand afterwards. With true, LayoutInflater
    // would return the parent instead of the layout's own root, and bind needs the root it
    // searches and casts.
    View root = inflater.inflate(R.layout.activity_token, parent, false);
    if (attachToParent) {
      // A parent must be given whenever attachToParent is true, because this dereferences it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTokenBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break the code below the block can name
    // exactly the view that was not found.
    int id;
    // Any break leaves this labeled block, skips the return at its end and falls through to the
    // throw below it.
    missingId: {
      // The order of the lookups decides which absence gets reported. For example, if both
      // connectButton and tokenInput are missing, only connectButton is named, because the block
      // is left at the first failure.
      id = R.id.connectButton;
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.importTokenButton;
      MaterialButton importTokenButton = ViewBindings.findChildViewById(rootView, id);
      if (importTokenButton == null) {
        break missingId;
      }

      id = R.id.piHoleSwitch;
      MaterialSwitch piHoleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (piHoleSwitch == null) {
        break missingId;
      }

      id = R.id.proxyInput;
      TextInputEditText proxyInput = ViewBindings.findChildViewById(rootView, id);
      if (proxyInput == null) {
        break missingId;
      }

      id = R.id.proxyInputLayout;
      TextInputLayout proxyInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (proxyInputLayout == null) {
        break missingId;
      }

      id = R.id.refreshServersButton;
      MaterialButton refreshServersButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshServersButton == null) {
        break missingId;
      }

      id = R.id.refreshTokenStatusButton;
      MaterialButton refreshTokenStatusButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshTokenStatusButton == null) {
        break missingId;
      }

      id = R.id.serverListContainer;
      LinearLayout serverListContainer = ViewBindings.findChildViewById(rootView, id);
      if (serverListContainer == null) {
        break missingId;
      }

      id = R.id.serverSelectionStatus;
      TextView serverSelectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (serverSelectionStatus == null) {
        break missingId;
      }

      id = R.id.socksRouteToVpnSwitch;
      MaterialSwitch socksRouteToVpnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (socksRouteToVpnSwitch == null) {
        break missingId;
      }

      id = R.id.socksSwitch;
      MaterialSwitch socksSwitch = ViewBindings.findChildViewById(rootView, id);
      if (socksSwitch == null) {
        break missingId;
      }

      // findChildViewById is generic, so the assigned variable's type picks the result's type; a
      // mismatched widget class under an ID would fail with a cast error rather than the
      // missing-ID message.
      id = R.id.statusIndicator;
      View statusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (statusIndicator == null) {
        break missingId;
      }

      id = R.id.statusRow;
      LinearLayout statusRow = ViewBindings.findChildViewById(rootView, id);
      if (statusRow == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.tokenCard;
      MaterialCardView tokenCard = ViewBindings.findChildViewById(rootView, id);
      if (tokenCard == null) {
        break missingId;
      }

      id = R.id.tokenInput;
      TextInputEditText tokenInput = ViewBindings.findChildViewById(rootView, id);
      if (tokenInput == null) {
        break missingId;
      }

      id = R.id.tokenInputLayout;
      TextInputLayout tokenInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (tokenInputLayout == null) {
        break missingId;
      }

      // This cast is unchecked. A root of any other class throws ClassCastException here instead
      // of the missing-ID error, and only after all lookups above it have already succeeded.
      CoordinatorLayout tokenRoot = (CoordinatorLayout) rootView;

      // The resource name uses an underscore, unlike the camelCase IDs around it, while the field
      // is still called tokenToolbar.
      id = R.id.token_toolbar;
      MaterialToolbar tokenToolbar = ViewBindings.findChildViewById(rootView, id);
      if (tokenToolbar == null) {
        break missingId;
      }

      id = R.id.tokenUsageCard;
      LinearLayout tokenUsageCard = ViewBindings.findChildViewById(rootView, id);
      if (tokenUsageCard == null) {
        break missingId;
      }

      id = R.id.tokenUsageDetail;
      TextView tokenUsageDetail = ViewBindings.findChildViewById(rootView, id);
      if (tokenUsageDetail == null) {
        break missingId;
      }

      id = R.id.tokenUsageSummary;
      TextView tokenUsageSummary = ViewBindings.findChildViewById(rootView, id);
      if (tokenUsageSummary == null) {
        break missingId;
      }

      id = R.id.vpnRouteToSocksSwitch;
      MaterialSwitch vpnRouteToSocksSwitch = ViewBindings.findChildViewById(rootView, id);
      if (vpnRouteToSocksSwitch == null) {
        break missingId;
      }

      // tokenRoot fills two constructor slots, the private rootView and the public tokenRoot, so
      // both refer to the same view.
      return new ActivityTokenBinding(tokenRoot, connectButton,
          importTokenButton, piHoleSwitch, proxyInput, proxyInputLayout, refreshServersButton,
          refreshTokenStatusButton, serverListContainer, serverSelectionStatus,
          socksRouteToVpnSwitch, socksSwitch, statusIndicator, statusRow, statusText, tokenCard,
          tokenInput, tokenInputLayout, tokenRoot, tokenToolbar, tokenUsageCard, tokenUsageDetail,
          tokenUsageSummary, vpnRouteToSocksSwitch);
    }
    // getResourceName returns the full package:type/entry form, for example
    // com.wireguard.android:id/statusText, which makes the message point straight at the layout
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure happens at binding time, before any field could be read as null, so a layout
    // that lacks a required view fails as soon as it is bound.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
