/*
 * Holds stitching data in public fields: camera centre and focal length, each image's index, grid
 * row and column, md5 and pose array, and an int plane array.
 */
package com.dratelor.retail.stitch.common;

public class StitchingInfo {
    public Camera camera;
    public Image[] images;
    public int[] plane;


    public class Camera {
        public int cx;
        public int cy;
        public double focal;

    }

    public class Image {
        public int index;
        public int row;
        public int col;
        public String md5;
        public double[] pose;
    }

}
