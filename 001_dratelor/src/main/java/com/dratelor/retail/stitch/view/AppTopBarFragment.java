/*
 * Runs the camera screen's top bar: a back button, a menu button and two checkboxes that pick
 * between the video and classic stitching modes. stitchingModeChecked is the one record of the
 * active mode; checkbox clicks never change it directly but go through a confirmation dialog,
 * which updates it, re-syncs both boxes and notifies OnChange. Exiting, the menu and the guide
 * popups read the same field, plus taskGuidePath and the current BaseStitchingFragment that the
 * host supplies through setCheckedMode and setCurrentFragment. Guide popups need the host activity
 * to be a StitchingCameraActivity.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraActivity;
import com.dratelor.retail.stitch.common.StitchingMode;
import com.dratelor.retail.stitch.fragments.BaseStitchingFragment;

import java.util.function.Consumer;

public class AppTopBarFragment extends Fragment {
    ImageView btnBack;
    CheckBox videoTake;
    CheckBox classicTake;

    AppCompatImageView btnMenu;
    MenuPopupWindow menuPopupWindow;
    ConfirmDialog confirmDialog;

    // 1 = video mode, 2 = classic mode
    int stitchingModeChecked = StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY;
    /**
     * Set by the host; its takenCount decides in confirmExit whether leaving needs confirmation.
     * While it is null, every exit goes through the dialog.
     */
    BaseStitchingFragment fragment = null;

    OnChange onChange;
    /**
     * Passed unchanged to the menu and guide popups; it stays null until setCheckedMode runs.
     */
    private String taskGuidePath;
    /**
     * Called before the activity is finished on both exit paths; it may be null.
     */
    private Consumer<Object> onCancel;

    private void showCheckbox(int type) {
        switch (type) {
            case StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY:
                videoTake.setChecked(true);
                classicTake.setChecked(false);
                break;
            case StitchingMode.CLASSIC_STITCHING_ONLY:
                videoTake.setChecked(false);
                classicTake.setChecked(true);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the host window fullscreen with a transparent status bar and lets content lay out
        // under it; getActivity() is non-null here because onCreate runs after the fragment is
        // attached.
        Window win = getActivity().getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        win.setStatusBarColor(Color.TRANSPARENT);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dratelor_app_top_bar, container, false);

        btnBack = view.findViewById(R.id.btn_back);
        videoTake = view.findViewById(R.id.video_mode_guide_label);
        classicTake = view.findViewById(R.id.stitching_mode_guide_label);
        btnMenu = view.findViewById(R.id.btn_menu);

        btnBack.setOnClickListener(v -> confirmExit());
        btnMenu.setOnClickListener(v -> showMenu());
        // A CheckBox flips its own state before this listener runs, so both boxes are first reset
        // from stitchingModeChecked; a click on the mode already active ends there, and any other
        // click asks for confirmation before switching.
        videoTake.setOnClickListener(v -> {
            showCheckbox(stitchingModeChecked);
            if (stitchingModeChecked == StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY) return;
            showDialog(StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY);
        });
        // Same pattern as the video box, for the classic mode.
        classicTake.setOnClickListener(v -> {
            showCheckbox(stitchingModeChecked);
            if (stitchingModeChecked == StitchingMode.CLASSIC_STITCHING_ONLY) return;
            showDialog(StitchingMode.CLASSIC_STITCHING_ONLY);
        });
        return view;
    }

    public void confirmExit() {
        // With no shots taken (takenCount zero or below) the user leaves without a prompt;
        // backPressed is called only on this path, not on the confirmed path below.
        if (fragment != null && fragment.takenCount <= 0) {
            fragment.backPressed();
            if (onCancel != null) onCancel.accept(null);
            // The finish is delayed 350 ms; the null check covers the fragment having been
            // detached from its activity in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        getActivity().finish();
                }
            }, 350);
            return;
        }
        ConfirmDialog exitDialog = new ConfirmDialog(getActivity());
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.setMessage(getString(R.string.back_page))
                .setNegativeButton(getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirmed exit: the same callback and delayed finish as the no-shots
                        // path above.
                        if (onCancel != null) onCancel.accept(null);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null)
                                    getActivity().finish();
                            }
                        }, 350);
                    }
                })
                .show();
    }

    public void showMenu() {
        final Context context = getActivity();
        // The popup and its listener are built once and reused; the listener reads
        // stitchingModeChecked at click time, so the guide it opens matches the mode active then,
        // not at creation.
        if (menuPopupWindow == null) {
            menuPopupWindow = new MenuPopupWindow(context);
            menuPopupWindow.setOnClickListener(v -> {
                if (v.getId() == R.id.tutorials_of_task_guide) {
                    showOperation(StitchingMode.TUTORIALS_OF_HOW_TO_TAKE_STITCHING_TASK, null);
                }
                if (v.getId() == R.id.stitching_mode_guide_label) {
                    showOperation(stitchingModeChecked, null);
                }
            });
        }
        menuPopupWindow.show(stitchingModeChecked, btnMenu, taskGuidePath);
    }

    public void showOperation(int type, @Nullable OnBoardingPopupWindow guide) {
        // A new guide restores the toolbar when dismissed; a guide passed in by the caller gets no
        // such handler here. Both casts throw if the host is not a StitchingCameraActivity.
        if (guide == null) {
            guide = new OnBoardingPopupWindow(getActivity());
            guide.setOnDismiss(v -> {
                ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.VISIBLE);
            });
        }
        ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.GONE);
        guide.show(type, this.getActivity().getWindow().getDecorView(), taskGuidePath);
    }

    public void showDialog(int type) {
        // The dialog, its message and its cancel button are set up once; the confirm button is
        // rebound on every call because its listener captures this call's type.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setMessage(getString(R.string.change_take_way))
                    .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
        }
        confirmDialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only this confirmation changes the active mode; for example, confirming
                        // CLASSIC_STITCHING_ONLY checks the classic box, clears the video box and
                        // passes that value to onChange.
                        stitchingModeChecked = type;
                        showCheckbox(stitchingModeChecked);
                        if (onChange != null) onChange.onChange(stitchingModeChecked);
                    }
                })
                .show();
    }

    public void setCheckedMode(int type, String url) {
        // May run before onCreateView: while the checkboxes have not been found yet, only the
        // fields are stored and no checkbox is touched.
        this.taskGuidePath = url;
        stitchingModeChecked = type;
        if (classicTake == null || videoTake == null) return;
        showCheckbox(stitchingModeChecked);
    }

    public void setCurrentFragment(BaseStitchingFragment fragment) {
        this.fragment = fragment;
    }

    public void setOnChange(OnChange onChange) {
        this.onChange = onChange;
    }

    /**
     * Receives the mode value once the user confirms a change in showDialog.
     */
    public interface OnChange {
        void onChange(int type);
    }

    public void setOnCancel(Consumer<Object> onCancel) {
        this.onCancel = onCancel;
    }
}
