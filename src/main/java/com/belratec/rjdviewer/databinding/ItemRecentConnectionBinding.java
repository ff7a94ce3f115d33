/*
 * Binds one saved-connection row. inflate builds the card layout, attaching it only when asked,
 * then bind looks up the four child views by ID and keeps them with the root card. A missing child
 * ends bind with a NullPointerException naming that view's resource, and a root that is not a
 * MaterialCardView fails at the cast.
 */
package com.belratec.rjdviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.belratec.rjdviewer.R;

/**
 * View binding for item_recent_connection, one saved connection row: name, formatted client id,
 * status dot and status label.
 */
public final class ItemRecentConnectionBinding implements ViewBinding {
  /**
   * The root card returned by getRoot; bind casts the inflated root to this type, so the layout
   * root must be a MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as a plain View, so any view type carrying the statusDot ID passes the lookup.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView tvDetails;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvStatus;

  private ItemRecentConnectionBinding(@NonNull MaterialCardView rootView, @NonNull View statusDot,
      @NonNull TextView tvDetails, @NonNull TextView tvName, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.statusDot = statusDot;
    this.tvDetails = tvDetails;
    this.tvName = tvName;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecentConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the row gets no layout params from a list and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecentConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; the RecyclerView adds the row itself.
    View root = inflater.inflate(R.layout.item_recent_connection, parent, false);
    if (attachToParent) {
      // Passing true with a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecentConnectionBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its ID first, so the error names the first missing view.
    missingId: {
      // Lookups run in the order statusDot, tvDetails, tvName, tvStatus; if both tvName and
      // tvStatus are missing, the error names only tvName.
      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.tvDetails;
      TextView tvDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvDetails == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only when all four lookups returned a view.
      return new ItemRecentConnectionBinding((MaterialCardView) rootView, statusDot, tvDetails,
          tvName, tvStatus);
    }
    // id still holds the ID whose lookup returned null, so the message ends with that view's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
