/*
 * Binds the dratelor_activity_main tree, finding a FrameLayout, a LinearLayout, a TextView and a
 * FragmentContainerView in that order under the root. inflate always ends in bind. bind shares one
 * id local across the lookups and breaks out of a labeled block at the first null, so the
 * exception can name that id.
 */
package com.dratelor.retail.stitch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratelor.retail.stitch.R;

/**
 * Binding for dratelor_activity_main. The root must be a RelativeLayout, and all four children
 * are required for bind to return.
 */
public final class DratelorActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout main;

  @NonNull
  public final LinearLayout taskCountdown;

  @NonNull
  public final TextView taskCountdownTime;

  /**
   * Found by id like any other view; bind neither reads nor touches any fragment in this
   * container.
   */
  @NonNull
  public final FragmentContainerView toolbar;

  private DratelorActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout main, @NonNull LinearLayout taskCountdown,
      @NonNull TextView taskCountdownTime, @NonNull FragmentContainerView toolbar) {
    this.rootView = rootView;
    this.main = main;
    this.taskCountdown = taskCountdown;
    this.taskCountdownTime = taskCountdownTime;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DratelorActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DratelorActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams. Attaching is done below, so the value passed to bind is
    // the layout root and never parent.
    View root = inflater.inflate(R.layout.dratelor_activity_main, parent, false);
    // Requires a non-null parent when attachToParent is true, and the root stays added if bind
    // then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DratelorActivityMainBinding bind(@NonNull View rootView) {
    // Each missing child leaves the block with its id, which is reported below.
    int id;
    missingId: {
      // Example: if task_countdown_time alone is absent, main and taskCountdown are found and then
      // dropped, and id holds R.id.task_countdown_time at the break.
      id = R.id.main;
      FrameLayout main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      id = R.id.task_countdown;
      LinearLayout taskCountdown = ViewBindings.findChildViewById(rootView, id);
      if (taskCountdown == null) {
        break missingId;
      }

      id = R.id.task_countdown_time;
      TextView taskCountdownTime = ViewBindings.findChildViewById(rootView, id);
      if (taskCountdownTime == null) {
        break missingId;
      }

      id = R.id.toolbar;
      FragmentContainerView toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only after all four lookups, so an absent child is reported before a
      // wrong root class.
      return new DratelorActivityMainBinding((RelativeLayout) rootView, main, taskCountdown,
          taskCountdownTime, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
