package com.belratec.rjdviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belratec.rjdviewer.R;

/**
 * View binding for fragment_connections: the store chips with their add button, and the saved
 * connections list with its empty-state text.
 */
public final class FragmentConnectionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddStore;

  @NonNull
  public final RecyclerView rvConnections;

  @NonNull
  public final RecyclerView rvStores;

  @NonNull
  public final TextView tvConnectionsEmpty;

  private FragmentConnectionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddStore, @NonNull RecyclerView rvConnections,
      @NonNull RecyclerView rvStores, @NonNull TextView tvConnectionsEmpty) {
    this.rootView = rootView;
    this.btnAddStore = btnAddStore;
    this.rvConnections = rvConnections;
    this.rvStores = rvStores;
    this.tvConnectionsEmpty = tvConnectionsEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConnectionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConnectionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; a fragment passes false and lets the
    // FragmentManager attach the view.
    View root = inflater.inflate(R.layout.fragment_connections, parent, false);
    if (attachToParent) {
      // Requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConnectionsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break reports the first view that is missing.
    missingId: {
      id = R.id.btnAddStore;
      MaterialButton btnAddStore = ViewBindings.findChildViewById(rootView, id);
      if (btnAddStore == null) {
        break missingId;
      }

      id = R.id.rvConnections;
      RecyclerView rvConnections = ViewBindings.findChildViewById(rootView, id);
      if (rvConnections == null) {
        break missingId;
      }

      id = R.id.rvStores;
      RecyclerView rvStores = ViewBindings.findChildViewById(rootView, id);
      if (rvStores == null) {
        break missingId;
      }

      id = R.id.tvConnectionsEmpty;
      TextView tvConnectionsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionsEmpty == null) {
        break missingId;
      }

      return new FragmentConnectionsBinding((LinearLayout) rootView, btnAddStore, rvConnections,
          rvStores, tvConnectionsEmpty);
    }
    // Only reached by a break; the message names the missing ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
