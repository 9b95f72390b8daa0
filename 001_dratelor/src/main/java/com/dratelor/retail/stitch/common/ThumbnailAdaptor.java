/*
 * Wraps one image file path, set once at construction, and exposes it through a getter.
 */
package com.dratelor.retail.stitch.common;

public class ThumbnailAdaptor {
    private String pathOfImage;

    public ThumbnailAdaptor (String pathOfImage) {
        this.pathOfImage = pathOfImage;
    }

    public String getPathOfImage() {
        return pathOfImage;
    }

}
