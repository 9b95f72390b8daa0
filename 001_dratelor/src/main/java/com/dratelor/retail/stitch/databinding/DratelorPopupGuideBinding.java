/*
 * Binds a popup layout that combines a ViewPager2, a material TabLayout and a bottom LinearLayout
 * holding a text view. Inflate builds the tree and passes its root to bind. Bind checks the four
 * ids in order and returns an instance whose fields point into that tree, or throws naming the
 * first absent id. Nothing here connects the tab layout to the pager or sets a pager adapter. The
 * binding only hands out the views.
 */
package com.dratelor.retail.stitch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.dratelor.retail.stitch.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Typed references to the dratelor_popup_guide views, including the pager and its tab indicator.
 * Fields are non-null after bind.
 */
public final class DratelorPopupGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomContainer;

  @NonNull
  public final TextView confirm;

  @NonNull
  public final TabLayout indicator;

  /**
   * Typed as ViewPager2, so the view under R.id.viewPaper must be that class or a subclass, or
   * bind fails with ClassCastException at the assignment.
   */
  @NonNull
  public final ViewPager2 viewPaper;

  private DratelorPopupGuideBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomContainer, @NonNull TextView confirm,
      @NonNull TabLayout indicator, @NonNull ViewPager2 viewPaper) {
    this.rootView = rootView;
    this.bottomContainer = bottomContainer;
    this.confirm = confirm;
    this.indicator = indicator;
    this.viewPaper = viewPaper;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DratelorPopupGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and adds the root by hand when attachToParent is true, so the value passed
   * to bind is always the layout's root; that case needs a non-null parent.
   */
  @NonNull
  public static DratelorPopupGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dratelor_popup_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DratelorPopupGuideBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bottomContainer;
      LinearLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.confirm;
      TextView confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.indicator;
      // The assignment casts whatever view carries this id to the material TabLayout type; a null
      // result takes the missing-id path instead.
      TabLayout indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.viewPaper;
      ViewPager2 viewPaper = ViewBindings.findChildViewById(rootView, id);
      if (viewPaper == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout only after all four lookups pass, so a missing child is
      // reported before a wrong root type.
      return new DratelorPopupGuideBinding((LinearLayout) rootView, bottomContainer, confirm,
          indicator, viewPaper);
    }
    // id holds the last id tried, which is the one that came back null; for example a missing
    // indicator reports R.id.indicator, and viewPaper is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
