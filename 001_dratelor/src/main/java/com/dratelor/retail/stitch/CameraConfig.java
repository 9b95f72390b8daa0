/*
 * Holds a capture session's settings as a Serializable bean. Most setters store their argument as
 * given, and several getters replace non-positive values with defaults and cap some maximums.
 * compressQuality and maxRecordingSecs are instead checked when set. The constructor fills in
 * defaults, including a fresh random groupId for each instance.
 */
package com.dratelor.retail.stitch;

import java.io.Serializable;
import java.util.UUID;

public class CameraConfig implements Serializable {

  private int sceneId;
  private float allowRoll;
  private float allowPitch;
  private float allowAzimuth;
  private float allowVelocity;
  private boolean isClassicWideAngle;
  private boolean isVideoWideAngle;
  private float allowLargeAngle;
  private float minSkuSizeRatio;
  private boolean isUseLargeAngleModel;
  private boolean isUseSkuSizeModel;
  private boolean isAllowSelectStitchingMode = false;
  private int userSelectedStitchingMode = 0; // 用户选择的拼图模式
  private String language; //  语言
  private int maskStyle = 0;
  private boolean isFirstUse = false;
  private String groupId;
  private int stitchingMinCount = 0;
  private int stitchingMaxCount = 0;
  private int planId;
  private String taskGuidePath; // 任务指引图
  private int compressQuality = 100; // 取值范围[0, 100]
  private boolean enableWebp = false; // 是否支持webp图片格式，默认是[false]
  private boolean enableUploadVideo = false; //是否支持上传视频
  private boolean enableGEOLocator = false; // 是否支持添加地理位置信息，默认是[false]
  private int maxRecordingSecs = 0; //  视频录制的最大时长，s

  /**
   * Fields not set here keep Java defaults: sceneId and planId are 0 and language is null.
   * userSelectedStitchingMode ends up 2, overriding its initializer. Deserialization skips this
   * constructor because the nearest non-serializable superclass is Object, so restored configs
   * keep their stored values, groupId included.
   */
  public CameraConfig() {
    allowRoll = 45;
    allowPitch = 45;
    allowAzimuth = 15;
    allowVelocity = 0;
    allowLargeAngle = 20;
    minSkuSizeRatio = 0.3f;
    groupId = UUID.randomUUID().toString();
    isStitch = true;
    userSelectedStitchingMode = 2;
    maskStyle = 0;
    isFirstUse = false;
    stitchingMaxCount = Integer.MAX_VALUE;
    stitchingMinCount = 0;
    taskGuidePath = null;
    isAllowSelectStitchingMode = false;
    maxRecordingSecs = 0;
  }

  public int getSceneId() {
    return sceneId;
  }

  public void setSceneId(int sceneId) {
    this.sceneId = sceneId;
  }

  public float getAllowRoll() {
    // Zero or negative reads back as 45, with no upper cap; for example, setAllowRoll(-5) then
    // returns 45. getAllowPitch and getAllowAzimuth follow the same pattern with 45 and 15.
    return allowRoll <= 0 ? 45 : allowRoll;
  }

  public void setAllowRoll(float allowRoll) {
    this.allowRoll = allowRoll;
  }

  public float getAllowPitch() {
    return allowPitch <= 0 ? 45 : allowPitch;
  }

  public void setAllowPitch(float allowPitch) {
    this.allowPitch = allowPitch;
  }

  public float getAllowLargeAngle() {
    // A non-positive value falls back to 20, then the result is capped at 90: 0 gives 20, 30 gives
    // 30 and 120 gives 90.
    float largeAngle = allowLargeAngle <= 0 ? 20 : allowLargeAngle;
    return Math.min(largeAngle, 90);
  }

  public void setAllowLargeAngle(float allowLargeAngle) {
    this.allowLargeAngle = allowLargeAngle;
  }

  public float getMinSkuSizeRatio() {
    // A non-positive value falls back to 0.3, then the result is capped at 1.0: 0 gives 0.3 and
    // 1.5 gives 1.0.
    float ratio = minSkuSizeRatio <= 0 ? 0.3f : minSkuSizeRatio;
    return Math.min(ratio, 1.0f);
  }

  public void setMinSkuSizeRatio(float minSkuSizeRatio) {
    this.minSkuSizeRatio = minSkuSizeRatio;
  }

  public float getAllowAzimuth() {
    return allowAzimuth <= 0 ? 15 : allowAzimuth;
  }

  public float getAllowVelocity() {
    // Negative values read back as 0, the same as the constructor's default.
    return allowVelocity <= 0 ? 0 : allowVelocity;
  }

  public void setAllowVelocity(float allowVelocity) {
    this.allowVelocity = allowVelocity;
  }

  public boolean isClassicWideAngle() {
    return isClassicWideAngle;
  }

  public void setClassicWideAngle(boolean classicWideAngle) {
    isClassicWideAngle = classicWideAngle;
  }

  public boolean isVideoWideAngle() {
    return isVideoWideAngle;
  }

  public void setVideoWideAngle(boolean videoWideAngle) {
    isVideoWideAngle = videoWideAngle;
  }

  public boolean isUseLargeAngleModel() {
    return isUseLargeAngleModel;
  }

  public void setUseLargeAngleModel(boolean useLargeAngleModel) {
    isUseLargeAngleModel = useLargeAngleModel;
  }

  public boolean isUseSkuSizeModel() {
    return isUseSkuSizeModel;
  }

  public void setUseSkuSizeModel(boolean useSkuSizeModel) {
    isUseSkuSizeModel = useSkuSizeModel;
  }

  /**
   * Still set to true by the constructor and exposed through isStitch and setStitch.
   */
  @Deprecated
  private boolean isStitch;

  public boolean isStitch() {
    return isStitch;
  }

  public void setStitch(boolean stitch) {
    isStitch = stitch;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public void setAllowAzimuth(float allowAzimuth) {
    this.allowAzimuth = allowAzimuth;
  }

  public int getPlanId() {
    return planId;
  }

  public void setPlanId(int planId) {
    this.planId = planId;
  }

  public void setCompressQuality(int compressQuality) {
    // Values outside 0–100 are ignored and the previous quality is kept. Accepted values below 65
    // are raised to 65: 50 stores 65, 80 stores 80, and 101 leaves the field unchanged.
    if (compressQuality < 0 || compressQuality > 100) {
      return;
    }

    this.compressQuality = Math.max(65, Math.min(compressQuality, 100));
  }

  public int getCompressQuality() {
    return compressQuality;
  }

  public void setEnableWebp(boolean enableWebp) {
    this.enableWebp = enableWebp;
  }

  public boolean isEnableWebp() {
    return enableWebp;
  }

  public void setEnableGEOLocator(boolean enableGEOLocator) {
    this.enableGEOLocator = enableGEOLocator;
  }

  public boolean isEnableGEOLocator() {
    return enableGEOLocator;
  }

  public void setEnableUploadVideo(boolean enableUploadVideo) {
    this.enableUploadVideo = enableUploadVideo;
  }

  public boolean isEnableUploadVideo() {
    return enableUploadVideo;
  }

  public void setMaxRecordingSecs(int maxRecordingSecs) {
    // Negative durations are stored as 0, so the getter's own floor only repeats this.
    this.maxRecordingSecs = Math.max(0, maxRecordingSecs);
  }

  public int getMaxRecordingSecs() {
    return Math.max(this.maxRecordingSecs, 0);
  }

  public boolean isFirstUse() {
    return this.isFirstUse;
  }

  public void setFirstUse(boolean isFirstUse) {
    this.isFirstUse = isFirstUse;
  }

  public int getUserSelectedStitchingMode() {
    return userSelectedStitchingMode;
  }

  public void setUserSelectedStitchingMode(int stitchingMode) {
    this.userSelectedStitchingMode = stitchingMode;
  }

  public int getMaskStyle() {
    return maskStyle;
  }

  public void setMaskStyle(int maskStyle) {
    this.maskStyle = maskStyle;
  }

  public int getStitchingMinCount() {
    return stitchingMinCount;
  }

  public void setStitchingMinCount(int stitchingMinCount) {
    this.stitchingMinCount = stitchingMinCount;
  }

  public int getStitchingMaxCount() {
    // A stored 0, as from setStitchingMaxCount(0), reads back as Integer.MAX_VALUE. Negative
    // values are returned unchanged.
    return this.stitchingMaxCount == 0 ? Integer.MAX_VALUE : this.stitchingMaxCount;
  }

  public void setStitchingMaxCount(int stitchingMaxCount) {
    this.stitchingMaxCount = stitchingMaxCount;
  }

  public String getTaskGuidePath() {
    return taskGuidePath;
  }

  public void setTaskGuidePath(String taskGuidePath) {
    this.taskGuidePath = taskGuidePath;
  }

  public boolean isAllowSelectStitchingMode() {
    return this.isAllowSelectStitchingMode;
  }

  public void setAllowSelectStitchingMode(boolean isAllowSelectStitchingMode) {
    this.isAllowSelectStitchingMode = isAllowSelectStitchingMode;
  }

  public String getLanguage() {
    return this.language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }
}
