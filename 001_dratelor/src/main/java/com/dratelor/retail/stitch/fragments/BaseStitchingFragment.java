/*
 * Serves as the shared base for the stitching camera fragments: it checks permissions, estimates
 * how many images free storage and memory allow, and shows the dialogs for capture limits, low
 * space and mode switching. onViewCreated fills storageCount and memoryCount, which imageCount,
 * both spaceStatus overloads and showFreeSpaceDialog read, so those give meaningful results only
 * after the view exists. takenCount is shared state written by spaceStatus(int), haveToTake,
 * haveToStopTake and showFreeSpaceDialog, and read later by the limit dialog. mCameraConfig must
 * be set through setCameraConfig before the limit checks run. Subclasses supply clearAll, which
 * runs before a mode change.
 */
package com.dratelor.retail.stitch.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.dratelor.retail.stitch.CameraConfig;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraActivity;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.dratelor.retail.stitch.view.AppTopBarFragment;
import com.dratelor.retail.stitch.view.ConfirmDialog;

public abstract class BaseStitchingFragment extends Fragment {
    private static final String TAG = "com.dratelor.retail.stitch.fragments.BaseStitchingFragment";
    protected ConfirmDialog confirmDialog;
    ConfirmDialog changeDialog;
    /**
     * Set from folderEnable in setCameraConfig.
     */
    public boolean isModeSwitchAllowed;

    /**
     * Returns false when the fragment has no context. From API 33 on, only CAMERA must be granted;
     * on older releases both external storage permissions must also be granted.
     */
    public boolean checkPermission() {
        Context context = getContext();
        if (null == context) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PermissionChecker.PERMISSION_GRANTED;
        } else {
            return PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PermissionChecker.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PermissionChecker.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PermissionChecker.PERMISSION_GRANTED;
        }
    }

    public AppTopBarFragment appTopBarFragment;
    public boolean isInitSuccess = false;
    public int mode;
    /**
     * storageCount and memoryCount are image budgets computed in onViewCreated; maxCount holds the
     * smaller of the two once imageCount runs.
     */
    protected int maxCount,storageCount,memoryCount;


    public CameraConfig mCameraConfig;

    /**
     * Holds the last count passed to the checks; showStitchingLimitDialog compares against this
     * stored value, not against a parameter.
     */
    public int takenCount;

    public void resumeActivityCamera() {
    }

    public void pauseActivityCamera() {
    }

    public void backPressed() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Finds the top bar fragment hosted in the activity's toolbar container. The field stays
        // null when no fragment is there.
        appTopBarFragment = (AppTopBarFragment) requireActivity().getSupportFragmentManager().findFragmentById(R.id.toolbar);
//            预留 200M 的存储空间
        long storageReserve = 200 << 20;
        long rom = LocalDisplay.getFreeSpace();
        long memoryPerImage = 235520;
        long ram = LocalDisplay.getFreeMemory(getActivity());

        // storageCount is whole megabytes of free space left after the 200 MB reserve. For example, 1
        // GiB free gives (1073741824 - 209715200) / 1048576 = 824. It goes negative when less than
        // 200 MB is free. memoryCount is free memory divided by 235520.
        storageCount = (int) ((rom - storageReserve) / (1 << 20));
        memoryCount = (int) (ram / memoryPerImage);
    }

    /**
     * width and height are not used. The result is the smaller of storageCount and memoryCount,
     * also stored in maxCount; for example, storageCount 824 and memoryCount 5000 give 824.
     */
    public int imageCount(int width, int height) {
        maxCount = Math.min(storageCount, memoryCount);
        return maxCount;
    }



    /**
     * Returns 0 when plenty is left (memoryRemain at least 100 and storageRemain over 1000), 1 when
     * memoryRemain is at least 50 and storageRemain at least 100, and 2 otherwise. It also stores
     * takenCount for the dialogs.
     */
    public int spaceStatus(int takenCount) {
        this.takenCount=takenCount;
        // Example: memoryCount 300, storageCount 824 and takenCount 20 give memoryRemain 280 and
        // storageRemain 804. storageRemain is not over 1000, so the second test returns 1.
        int memoryRemain = memoryCount - takenCount;
        int storageRemain = storageCount - takenCount;
        if (memoryRemain >= 100 && storageRemain > 1000) return 0;
        else if (memoryRemain >= 50 && storageRemain >= 100) {
            return 1;
        } else return 2;
    }

    /**
     * A non-positive maxCount falls back to the configured maximum, and a negative minCount is
     * clamped to 0. On the UI thread, the stored takenCount is compared with these bounds: at or
     * above max it shows the max tip, below min it shows the min tip, and in between no dialog
     * appears. Because max is tested first, it wins if min exceeds max.
     */
    public void showStitchingLimitDialog(int maxCount, int minCount, View.OnClickListener positive, View.OnClickListener negative) {
        if (maxCount <= 0)
            maxCount = mCameraConfig.getStitchingMaxCount();
        if (minCount < 0)
            minCount = 0;
        // Copies into final locals because the lambda cannot capture the reassigned parameters.
        final int max = maxCount;
        final int min = minCount;

        requireActivity().runOnUiThread(() -> {
            // Builds a new dialog on each call instead of reusing confirmDialog, so the shared
            // dialog's buttons are left untouched.
            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.setCanceledOnTouchOutside(false);
            String msg;
            if (takenCount >= max) {
                msg = String.format(getText(R.string.stitching_max_count_tip).toString(), max);
            } else if (takenCount >= min) {
                return;
            } else {
                msg = String.format(getText(R.string.stitching_min_count_tip).toString(), min);
            }
            dialog.setMessage(msg);

            if (positive != null) {
                dialog.setPositiveButton(getString(R.string.confirm), v -> positive.onClick(v));
            }

            if (negative != null) {
                dialog.setNegativeButton(getString(R.string.cancel), v -> negative.onClick(v));
            }
            dialog.show();
        });
    }

    public void showStitchingLimitDialog(View.OnClickListener positive, View.OnClickListener negative) {
        showStitchingLimitDialog(mCameraConfig.getStitchingMaxCount(), mCameraConfig.getStitchingMinCount(), positive, negative);
    }

    /**
     * Records count as takenCount and returns true while fewer than the configured minimum have
     * been taken; a minimum of 3 with count 2 gives true.
     */
    public boolean haveToTake(int count) {
        this.takenCount = count;
//        未达到最小值
        return takenCount < mCameraConfig.getStitchingMinCount();
    }

    /**
     * Returns true once count reaches the configured maximum, and records count for the limit
     * dialog.
     */
    public boolean haveToStopTake(int count) {
//        达到最大值
        this.takenCount = count;
        return takenCount >= mCameraConfig.getStitchingMaxCount();
    }

    /**
     * Unlike spaceStatus(int), this ignores images already taken and grades the raw budget from
     * imageCount: 1000 or more gives 0, 100 to 999 gives 1, and below 100 gives 2. A budget of 824
     * gives 1.
     */
    public int spaceStatus(int width, int height) {
        int ret = imageCount(width, height);
        if (ret >= 1000) return 0;
        else if (ret >= 100)  //低于1000
            return 1;
        else
            return 2;
    }

    /**
     * Searches the host activity's view tree, not the fragment's own view, so the fragment must be
     * attached.
     */
    public <T extends View> T findViewById(int id) {
        return getActivity().findViewById(id);
    }

    /**
     * Returns without change for a null or empty message. Otherwise it hides and reuses the shared
     * confirmDialog. setMode gets false when otherBtn or other is given. The negative button is
     * set only when cancel text or a close listener is given, with a default label for blank text,
     * and exceptions from close are logged instead of rethrown. Blank confirm or other labels fall
     * back to the confirm string.
     */
    public void dialog(String message, String confirmText, View.OnClickListener confirm, String cancel, View.OnClickListener close, String otherBtn, View.OnClickListener other) {
        if (message == null || message.isEmpty())
            return;

        if (confirmDialog != null)
            confirmDialog.hide();

        confirmDialog = confirmDialog == null ? new ConfirmDialog(getActivity()) : confirmDialog;
        confirmDialog.setCanceledOnTouchOutside(false);

        confirmDialog.setMessage(message);
        confirmDialog.setMode(!(otherBtn != null || other != null));

        if (cancel != null || close != null) {
            if (cancel == null || cancel.isEmpty())
                cancel = getText(R.string.cancel).toString();

            confirmDialog.setNegativeButton(cancel, (v) -> {
                if (close != null) {
                    try {
                        close.onClick(v);
                    } catch (Exception e) {
                        DratelorCamera.logger.i(TAG, e.getMessage());
                    }
                }
            });
        } else {
            confirmDialog.hideNegativeButton();
        }

        if (confirmText == null || confirmText.isEmpty())
            confirmText = getText(R.string.confirm).toString();
        if (otherBtn == null || otherBtn.isEmpty())
            otherBtn = getText(R.string.confirm).toString();

        confirmDialog.setPositiveButton(confirmText, (v) -> {
            if (confirm != null)
                confirm.onClick(v);
        }, otherBtn, (v) -> {
            if (other != null)
                other.onClick(v);
        });

        confirmDialog.show();
    }

    /**
     * 提供一个指定确认和取消时的监听器，不为null就添加
     */
    public void dialog(String message, String confirmText, View.OnClickListener confirm, String cancel, View.OnClickListener close) {
        if (message == null || message.isEmpty())
            return;

        if (confirmDialog != null)
            confirmDialog.hide();

        confirmDialog = confirmDialog == null ? new ConfirmDialog(getActivity()) : confirmDialog;
        // Always passes true to setMode, unlike the seven-argument overload. hideNegativeButton is
        // called when neither cancel nor close is given.
        confirmDialog.setMode(true);
        confirmDialog.setCanceledOnTouchOutside(false);

        confirmDialog.setMessage(message);

        if (cancel != null || close != null) {
            if (cancel == null || cancel.isEmpty())
                cancel = getText(R.string.cancel).toString();

            confirmDialog.setNegativeButton(cancel, (v) -> {
                if (close != null) {
                    try {
                        close.onClick(v);
                    } catch (Exception e) {
                        DratelorCamera.logger.i(TAG, e.getMessage());
                    }
                }
            });
        } else {
            confirmDialog.hideNegativeButton();
        }

        if (confirmText == null || confirmText.isEmpty())
            confirmText = getText(R.string.confirm).toString();

        confirmDialog.setPositiveButton(confirmText, (v) -> {
            if (confirm != null)
                confirm.onClick(v);
        });

        confirmDialog.show();
    }

    /**
     * Does nothing if no dialog was ever built; the dialog object is kept for reuse, not released.
     */
    public void hideDialog() {
        if (null == confirmDialog) return;
        confirmDialog.hide();
    }

    /**
     * Uses the same thresholds as spaceStatus(int) and returns without a dialog when plenty is
     * left. Both bands format the message with memoryRemain. Only the lowest band adds a cancel
     * button. Both settings buttons open storage settings and finish the activity.
     */
    public void showFreeSpaceDialog(int takenCount) {
        this.takenCount = takenCount;
        int memoryRemain = memoryCount - takenCount;
        int storageRemain = storageCount - takenCount;
        if (memoryRemain >= 100 && storageRemain > 1000) return;
        DratelorCamera.logger.i(TAG, "romRemain ==> " + memoryRemain + "\t ramRemain ==> " + storageRemain);
        // The shared dialog is created here only if no earlier dialog call made it. In the middle
        // band no negative button is set, so a negative button set by an earlier call stays as it
        // was.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setCanceledOnTouchOutside(false);

        }
        if (memoryRemain >= 50 && storageRemain >= 100) {
            String message = String.format(getText(R.string.free_space).toString(), memoryRemain);
            confirmDialog.setMessage(message);
            confirmDialog.setPositiveButton(getString(R.string.btn_setting), v -> {
                startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                requireActivity().finish();
            });
            confirmDialog.show();
        } else {
            String message = String.format(getText(R.string.free_space).toString(), memoryRemain);
            confirmDialog.setMessage(message);
            confirmDialog.setNegativeButton(getString(R.string.cancel), v -> {
            });
            confirmDialog.setPositiveButton(getString(R.string.btn_setting), v -> {
                startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                getActivity().finish();
            });
            confirmDialog.show();
        }
    }

    public void changeFragment(int stitchingMode) {
        // changeDialog is built only once, but its positive listener is reset on every call. It
        // runs clearAll() and then switches to the latest stitchingMode.
        if (changeDialog == null) {
            changeDialog = new ConfirmDialog(getActivity());
            changeDialog.setCanceledOnTouchOutside(false);
            changeDialog.setMessage(getString(R.string.change_take_way));
            changeDialog.setNegativeButton(getString(R.string.cancel), v -> {
            });
        }

        changeDialog.setPositiveButton(getString(R.string.confirm), (v) -> {
            clearAll();
            // The switch happens only under StitchingCameraActivity; under another host activity
            // the confirm button still runs clearAll.
            if (getActivity() instanceof StitchingCameraActivity) {
                ((StitchingCameraActivity) getActivity()).changeFragment(stitchingMode);
            }
        });
        changeDialog.show();
    }

    /**
     * Subclasses define what is cleared; it runs from the mode-change confirm button before the
     * switch.
     */
    public abstract void clearAll();

    /**
     * Stores folderEnable as isModeSwitchAllowed. haveToTake, haveToStopTake and
     * showStitchingLimitDialog read the config without a null check, so it must be set before they
     * run.
     */
    public void setCameraConfig(CameraConfig cameraConfig, boolean folderEnable) {
        this.isModeSwitchAllowed = folderEnable;
        this.mCameraConfig = cameraConfig;
    }

    public void setMode(int mode){
        this.mode = mode;
    }
}
