/*
 * Full-screen onboarding popup that pages through guide content in a ViewPager2 and closes only
 * through a confirm step. Each show call picks pages for the mode: a per-language int array for a
 * stitching mode, or a single URL page for the task tutorial. It then hides the navigation bar and
 * scales and fades the content in. The confirm button, the back key and any dismiss call while
 * shown all pass through requestDismissByConfirm, which needs the button enabled. The real dismiss
 * runs after a fade-out, and onDismiss follows after a further delay.
 */
package com.dratelor.retail.stitch.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.common.Constants;
import com.dratelor.retail.stitch.common.StitchingMode;
import com.dratelor.retail.stitch.utils.BeginnerGuideUtils;
import com.dratelor.retail.stitch.utils.LanguageUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

public class OnBoardingPopupWindow extends PopupWindow {
    private final String TAG = OnBoardingPopupWindow.class.getName();
    Context mContext;
    ViewPager2 viewPager;
    TabLayout indicators;
    TextView btnConfirm;
    ViewPagerAdapter adapter;
    private final View contentView;
    private final Map<Integer, Map<String, int[]>> beginnerGuideMapper;
    private Window parentWindow;
    private TabLayoutMediator tabLayoutMediator;
    /**
     * Milliseconds for both the entry and exit animations, also used as the delay before onDismiss
     * runs.
     */
    private final int duration = 500;

    private Consumer<Object> onDismiss;
    /**
     * Set only by requestDismissByConfirm. dismiss plays the exit animation only when it is set,
     * and the callback fires only for closes it started.
     */
    private boolean dismissTriggeredByConfirm;
    private boolean dismissCallbackDispatched;
    /**
     * True while the exit animation runs, so further dismiss and confirm requests are ignored.
     */
    private boolean isClosing;
    private boolean isBackKeyTracking;

    public OnBoardingPopupWindow(Context context) {
        super(context);
        mContext = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.dratelor_popup_guide, new FrameLayout(context), false);
        this.contentView = contentView;
        this.setContentView(contentView);
        contentView.setClickable(true);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        // Consumes every back key event while shown, so the popup never closes on back by itself.
        // A close is requested only on an uncancelled ACTION_UP after a first ACTION_DOWN seen
        // here, so key repeats and an up without its down do nothing.
        contentView.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }

            if (!isShowing()) {
                return false;
            }

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    isBackKeyTracking = true;
                }
                return true;
            }

            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (isBackKeyTracking) {
                    isBackKeyTracking = false;
                    if (!event.isCanceled()) {
                        requestDismissByConfirm();
                    }
                }
                return true;
            }
            return true;
        });



        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            this.parentWindow = window;
            if (window != null) {
                // Lets the activity's window lay out under the system bars, matching the popup
                // sized to the full physical screen.
                window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }

        this.viewPager = contentView.findViewById(R.id.viewPaper);
        this.btnConfirm = contentView.findViewById(R.id.confirm);

        this.indicators = contentView.findViewById(R.id.indicator);

        LinearLayout bottomContainer = contentView.findViewById(R.id.bottomContainer);

        beginnerGuideMapper = BeginnerGuideUtils.getAllMappers();

        // Sets only the initial state; show sets the button again on every call.
        btnConfirm.setEnabled(Constants.isFirstOpen);
        btnConfirm.setOnClickListener(view -> requestDismissByConfirm());

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        Point size = new Point();
        display.getSize(size);
        // Takes the gap between the real and the usable display height, with a floor of 60 px.
        // Heights of 2400 and 2280 give 120, and equal heights give 60.
        int bottomInset = Math.max(realSize.y - size.y, 60);
        bottomContainer.setPadding(0, 0, 0, bottomInset);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                DratelorCamera.logger.i(TAG, "onPageScrolled: position=" + position + ", positionOffset=" + positionOffset);
                // Enables confirm only while the last page is shown, so a one-page adapter enables
                // it at once.
                btnConfirm.setEnabled(position == (adapter.getItemCount() - 1));
            }
        });

        // Sized to the real display, bars included. On Q and later, screen clipping is turned off
        // so the popup can cover them.
        this.setWidth(realSize.x);
        this.setHeight(realSize.y);
        this.setFocusable(true);
        this.setTouchable(true);
        this.setOutsideTouchable(false);
        this.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.setIsClippedToScreen(false);
        }
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    private void requestDismissByConfirm() {
        // Before the last page the button is disabled, so back presses and outside dismiss calls
        // do nothing then.
        if (!isShowing() || !btnConfirm.isEnabled() || isClosing) {
            return;
        }
        // With the flag set, dismiss runs again and passes its confirm check.
        Constants.isFirstOpen = true;
        dismissTriggeredByConfirm = true;
        dismiss();
    }

    private void resetDismissState() {
        dismissTriggeredByConfirm = false;
        dismissCallbackDispatched = false;
        isClosing = false;
        isBackKeyTracking = false;
    }

    private void dispatchDismissCallbackIfNeeded() {
        if (dismissTriggeredByConfirm && !dismissCallbackDispatched) {
            dismissTriggeredByConfirm = false;
            dismissCallbackDispatched = true;
            // The callback receives null and runs on the main thread 500 ms later.
            if (onDismiss != null) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> onDismiss.accept(null), duration);
            }
            return;
        }
        dismissTriggeredByConfirm = false;
    }

    /**
     * Detaching before replacing keeps a single mediator linking the tabs to the pager across
     * repeated show calls.
     */
    private void detachTabLayoutMediator() {
        if (tabLayoutMediator != null) {
            tabLayoutMediator.detach();
            tabLayoutMediator = null;
        }
    }

    private ViewPagerAdapter getBeginnerGuideAdapter(Context context, int mode) {
        // Looks up the mode, then the lowercased locale abbreviation, falling back to the
        // "default" entry. An abbreviation of FR reads the fr entry, or default when fr is absent.
        // A missing mode, or both entries missing, gives null.
        String curLanguage = LanguageUtils.getLocaleAbbr(context).toLowerCase();
        Map<String, int[]> guideMapper = beginnerGuideMapper.get(mode);
        if (guideMapper == null) {
            return null;
        }
        int[] data = guideMapper.getOrDefault(curLanguage, guideMapper.get("default"));
        if (data == null) {
            return null;
        }
        return new ViewPagerAdapter(data, context);
    }

    private ViewPagerAdapter getTaskTakeViewPagerAdapter(Context context, String guideUrl) {
        ArrayList<String> data = new ArrayList<>();
        // A null or empty URL gives an adapter with no pages.
        if (guideUrl != null && !guideUrl.isEmpty()) {
            data.add(guideUrl);
        }
        return new ViewPagerAdapter(data, context);
    }

    private void hideSystemNavigatorBar() {
        if (parentWindow == null) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(parentWindow, false);
        final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(parentWindow, getContentView());
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // Before Android R, and for one manufacturer checked by name, the legacy immersive flags
        // are also set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || ("samsung".equalsIgnoreCase(Build.MANUFACTURER))) {
            getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        parentWindow.setNavigationBarColor(Color.TRANSPARENT);
        // Hides the navigation bar again whenever new insets report it visible.
        this.getContentView().setOnApplyWindowInsetsListener((v, insets) -> {
            WindowInsetsCompat windowInsets = WindowInsetsCompat.toWindowInsetsCompat(insets, v);
            boolean visible = windowInsets.isVisible(WindowInsetsCompat.Type.navigationBars());
            if (visible) {
                windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
            }
            return v.onApplyWindowInsets(insets);
        });
    }

    private void postAnimateIn(View anchor) {
        // Deferring by 1 ms on the anchor's queue starts the animation after the show call has
        // returned.
        anchor.postDelayed(this::animateIn, 1);
    }

    private void animateIn() {
        contentView.animate().scaleX(1).scaleY(1).alpha(1).setDuration(duration).start();
    }

    private void animateOut(final Animator.AnimatorListener listener) {
        contentView.animate().scaleX(0).scaleY(0).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(animation);
                // ViewPropertyAnimator keeps its listener for later animations, so the listener is
                // removed here. Otherwise the next animateIn would end by closing the popup again.
                contentView.animate().setListener(null);
            }
        }).setDuration(duration).start();
    }

    public void show(int mode, View parent, String taskTakingGuideUrl) {
        resetDismissState();
        // Stops any running animation and sets the start state that the entry animation grows
        // from: 95% scale and fully transparent.
        contentView.animate().cancel();
        contentView.setScaleX(0.95f);
        contentView.setScaleY(0.95f);
        contentView.setAlpha(0);

        // Modes not listed keep the previous adapter.
        switch (mode) {
            case StitchingMode.TUTORIALS_OF_HOW_TO_TAKE_STITCHING_TASK:
                adapter = getTaskTakeViewPagerAdapter(mContext, taskTakingGuideUrl);
                break;
            case StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY:
            case StitchingMode.CLASSIC_STITCHING_ONLY:
            case StitchingMode.ULTIMATE_VIDEO_STITCHING_ONLY:
                adapter = getBeginnerGuideAdapter(mContext, mode);
                break;
        }
        viewPager.setAdapter(adapter);

        // Any mode other than the tutorial starts on the first page with indicators and a disabled
        // button, which the page callback enables on the last page. The tutorial hides the
        // indicators and can be confirmed at once.
        if (mode != StitchingMode.TUTORIALS_OF_HOW_TO_TAKE_STITCHING_TASK) {
            detachTabLayoutMediator();
            tabLayoutMediator = new TabLayoutMediator(indicators, viewPager, (tab, position) -> {

            });
            tabLayoutMediator.attach();

            viewPager.setCurrentItem(0, false);
            indicators.setVisibility(View.VISIBLE);
            btnConfirm.setEnabled(false);
        } else {
            detachTabLayoutMediator();
            indicators.setVisibility(View.GONE);
            btnConfirm.setEnabled(true);
        }
        viewPager.setCurrentItem(0);
        // Replaces the white background set in the constructor.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        hideSystemNavigatorBar();
        this.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        // Focus lets the content's key listener receive the back key.
        contentView.requestFocus();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        postAnimateIn(anchor);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        postAnimateIn(parent);
    }

    @Override
    public void dismiss() {
        if (isClosing) {
            return;
        }
        // With the popup not shown there is nothing to animate, but a pending confirm still gets
        // its callback.
        if (!isShowing()) {
            dispatchDismissCallbackIfNeeded();
            return;
        }
        // The popup's own back handling calls dismiss directly; it goes through the confirm
        // checks like the key listener.
        if (!dismissTriggeredByConfirm) {
            requestDismissByConfirm();
            return;
        }
        isBackKeyTracking = false;
        // Set before the animation starts, so calls during the 500 ms fade return at once.
        isClosing = true;
        indicators.setVisibility(View.GONE);
        animateOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The superclass dismiss performs the real close, bypassing the checks in this
                // override.
                OnBoardingPopupWindow.super.dismiss();
                isClosing = false;
                dispatchDismissCallbackIfNeeded();
            }
        });

    }

    public void setOnDismiss(Consumer<Object> onDismiss) {
        this.onDismiss = onDismiss;
    }

}
