/*
 * Binds the connect form's layout to typed view fields so callers reach its buttons, inputs and
 * progress indicator without lookups of their own. The inflate overloads build the view tree from
 * the layout and hand it to bind. bind resolves each child by ID and either returns a binding
 * holding all of them or throws naming the first view it could not find. The layout root must be a
 * ScrollView, because bind casts it to one.
 */
package com.belratec.rjdviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belratec.rjdviewer.R;

/**
 * View binding for fragment_connect, the connection form: server, client id, name, the store
 * dropdown, the two buttons and the progress indicator.
 */
public final class FragmentConnectBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it as a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnSaveConnection;

  /**
   * The edit texts and their TextInputLayout fields are separate views, each found by its own ID.
   */
  @NonNull
  public final TextInputEditText etClientId;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputEditText etServer;

  @NonNull
  public final MaterialAutoCompleteTextView etStore;

  @NonNull
  public final LinearProgressIndicator progressConnect;

  @NonNull
  public final TextInputLayout tilClientId;

  @NonNull
  public final TextInputLayout tilName;

  @NonNull
  public final TextInputLayout tilServer;

  @NonNull
  public final TextInputLayout tilStore;

  /**
   * Only bind calls this, and only after every lookup returned non-null, so no field of a
   * constructed binding is null.
   */
  private FragmentConnectBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnConnect,
      @NonNull MaterialButton btnSaveConnection, @NonNull TextInputEditText etClientId,
      @NonNull TextInputEditText etName, @NonNull TextInputEditText etServer,
      @NonNull MaterialAutoCompleteTextView etStore,
      @NonNull LinearProgressIndicator progressConnect, @NonNull TextInputLayout tilClientId,
      @NonNull TextInputLayout tilName, @NonNull TextInputLayout tilServer,
      @NonNull TextInputLayout tilStore) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnSaveConnection = btnSaveConnection;
    this.etClientId = etClientId;
    this.etName = etName;
    this.etServer = etServer;
    this.etStore = etStore;
    this.progressConnect = progressConnect;
    this.tilClientId = tilClientId;
    this.tilName = tilName;
    this.tilServer = tilServer;
    this.tilStore = tilStore;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // This is the same view that was passed to bind, so callers add it to their hierarchy through
    // this getter.
    return rootView;
  }

  @NonNull
  public static FragmentConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps root as the layout's own ScrollView, which bind casts.
    View root = inflater.inflate(R.layout.fragment_connect, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    // A layout that lacks any of the eleven IDs fails here rather than at a later field access.
    return bind(root);
  }

  @NonNull
  public static FragmentConnectBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so the ID of the failed lookup is still readable after
    // the break.
    int id;
    // Lookups run in field order and stop at the first null; id then names the missing view.
    missingId: {
      id = R.id.btnConnect;
      // findChildViewById searches the descendants of rootView, not only its direct children.
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnSaveConnection;
      MaterialButton btnSaveConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveConnection == null) {
        break missingId;
      }

      id = R.id.etClientId;
      TextInputEditText etClientId = ViewBindings.findChildViewById(rootView, id);
      if (etClientId == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etServer;
      TextInputEditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.etStore;
      MaterialAutoCompleteTextView etStore = ViewBindings.findChildViewById(rootView, id);
      if (etStore == null) {
        break missingId;
      }

      id = R.id.progressConnect;
      LinearProgressIndicator progressConnect = ViewBindings.findChildViewById(rootView, id);
      if (progressConnect == null) {
        break missingId;
      }

      id = R.id.tilClientId;
      TextInputLayout tilClientId = ViewBindings.findChildViewById(rootView, id);
      if (tilClientId == null) {
        break missingId;
      }

      id = R.id.tilName;
      TextInputLayout tilName = ViewBindings.findChildViewById(rootView, id);
      if (tilName == null) {
        break missingId;
      }

      id = R.id.tilServer;
      TextInputLayout tilServer = ViewBindings.findChildViewById(rootView, id);
      if (tilServer == null) {
        break missingId;
      }

      // Example: if the layout lost tilStore, the first ten lookups succeed, id is left as
      // R.id.tilStore, the break skips the return, and the error names tilStore.
      id = R.id.tilStore;
      TextInputLayout tilStore = ViewBindings.findChildViewById(rootView, id);
      if (tilStore == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ScrollView, even when every child
      // was found.
      return new FragmentConnectBinding((ScrollView) rootView, btnConnect, btnSaveConnection,
          etClientId, etName, etServer, etStore, progressConnect, tilClientId, tilName, tilServer,
          tilStore);
    }
    // Builds the error from the resource name of the first missing view ID.
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the full name in the form package:id/entry, so the message shows which
    // layout ID is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
