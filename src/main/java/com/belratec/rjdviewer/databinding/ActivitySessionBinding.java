/*
 * Gives typed access to the remote session screen's views: the drawing surface, the status text,
 * the loading overlay, the bottom bar and three VirtualKeyboardView instances. inflate creates the
 * tree from R.layout.activity_session and hands it to bind. bind resolves the children in a fixed
 * order and stops at the first id it cannot find, reporting it by resource name in a
 * NullPointerException. The binding only holds the references it received at construction.
 */
package com.belratec.rjdviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belratec.rjdviewer.R;
import com.belratec.rjdviewer.ui.session.RemoteSurfaceView;
import com.belratec.rjdviewer.ui.view.VirtualKeyboardView;

public final class ActivitySessionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bottomBlackBar;

  @NonNull
  public final VirtualKeyboardView keyboardLeft;

  @NonNull
  public final VirtualKeyboardView keyboardRight;

  @NonNull
  public final FrameLayout overlayLoading;

  @NonNull
  public final RemoteSurfaceView remoteSurface;

  /**
   * Same object as rootView, exposed under the root's own id rather than found among its children.
   */
  @NonNull
  public final ConstraintLayout sessionRoot;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final VirtualKeyboardView virtualKeyboard;

  private ActivitySessionBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomBlackBar,
      @NonNull VirtualKeyboardView keyboardLeft, @NonNull VirtualKeyboardView keyboardRight,
      @NonNull FrameLayout overlayLoading, @NonNull RemoteSurfaceView remoteSurface,
      @NonNull ConstraintLayout sessionRoot, @NonNull TextView tvStatus,
      @NonNull VirtualKeyboardView virtualKeyboard) {
    this.rootView = rootView;
    this.bottomBlackBar = bottomBlackBar;
    this.keyboardLeft = keyboardLeft;
    this.keyboardRight = keyboardRight;
    this.overlayLoading = overlayLoading;
    this.remoteSurface = remoteSurface;
    this.sessionRoot = sessionRoot;
    this.tvStatus = tvStatus;
    this.virtualKeyboard = virtualKeyboard;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySessionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attachment, the returned root stands alone until the caller adds it to
    // a window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater; it happens only through addView below, so
    // parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySessionBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching. A break out of this labelled block therefore
    // leaves id naming the view that was not found.
    missingId: {
      id = R.id.bottomBlackBar;
      View bottomBlackBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBlackBar == null) {
        break missingId;
      }

      id = R.id.keyboardLeft;
      VirtualKeyboardView keyboardLeft = ViewBindings.findChildViewById(rootView, id);
      if (keyboardLeft == null) {
        break missingId;
      }

      id = R.id.keyboardRight;
      VirtualKeyboardView keyboardRight = ViewBindings.findChildViewById(rootView, id);
      if (keyboardRight == null) {
        break missingId;
      }

      id = R.id.overlayLoading;
      FrameLayout overlayLoading = ViewBindings.findChildViewById(rootView, id);
      if (overlayLoading == null) {
        break missingId;
      }

      id = R.id.remoteSurface;
      RemoteSurfaceView remoteSurface = ViewBindings.findChildViewById(rootView, id);
      if (remoteSurface == null) {
        break missingId;
      }

      // The root view itself is sessionRoot, so it is taken by cast and needs no null check. id
      // still holds the remoteSurface value here, but nothing can break at this step.
      ConstraintLayout sessionRoot = (ConstraintLayout) rootView;

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.virtualKeyboard;
      VirtualKeyboardView virtualKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (virtualKeyboard == null) {
        break missingId;
      }

      // The root is cast twice, once for rootView and once above for sessionRoot. A layout whose
      // root is not a ConstraintLayout fails with ClassCastException before reaching this point.
      return new ActivitySessionBinding((ConstraintLayout) rootView, bottomBlackBar, keyboardLeft,
          keyboardRight, overlayLoading, remoteSurface, sessionRoot, tvStatus, virtualKeyboard);
    }
    // Reached only after a break. getResourceName turns the stored id into a readable name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
