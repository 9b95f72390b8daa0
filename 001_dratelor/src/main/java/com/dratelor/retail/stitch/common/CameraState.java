/*
 * Lifecycle of a camera: closed, opening, configuring, then ready.
 */
package com.dratelor.retail.stitch.common;

public enum CameraState {
    /**
     * カメラは閉じている
     */
    CLOSED,
    /**
     * カメラのオープン処理中
     */
    OPENING,
    /**
     * 設定中
     */
    CONFIGURING,
    /**
     * 使用可能
     */
    READY
}
