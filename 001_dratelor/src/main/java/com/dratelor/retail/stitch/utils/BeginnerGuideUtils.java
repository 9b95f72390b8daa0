/*
 * Builds fixed lookup tables of guide image resources: stitching mode, then a language key, then
 * the ordered page images. Each table is an immutable `Map.of`, rebuilt on every call.
 * `getAllMappers` puts together the three stitching-mode tables, and each language table has a
 * "default" key whose pages are the `_en` images.
 */
package com.dratelor.retail.stitch.utils;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.common.StitchingMode;

import java.util.Map;

public class BeginnerGuideUtils {

    /**
     * Keys are `StitchingMode` constants, and each value is a language-to-pages table. `Map.of`
     * throws if two modes share the same value. A mode that is not listed here makes `get` return
     * null.
     */
    public static Map<Integer, Map<String, int[]>> getAllMappers() {

        return Map.of(
                StitchingMode.CLASSIC_STITCHING_ONLY, BeginnerGuideUtils.mapperOfClassic(),
                StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY, BeginnerGuideUtils.mapperOfVideo(),
                StitchingMode.ULTIMATE_VIDEO_STITCHING_ONLY, BeginnerGuideUtils.mapperOfFlow()
        );
    }

    /**
     * Not part of `getAllMappers`. "default" and "cn" list the same two `_cn` images.
     */
    public static Map<String, int[]> mapperOfCoolers() {

        int imgPage1 = R.mipmap.img_tasks_requirements_cn_1;
        int imgPage2 = R.mipmap.img_tasks_requirements_cn_2;

        return Map.of(
                "default", new int[]{imgPage1, imgPage2},
                "cn", new int[]{imgPage1, imgPage2}
        );
    }

    /**
     * Three pages for each of the eight keys. A new language needs all three ids, and its key must
     * be unique, or `Map.of` throws IllegalArgumentException.
     */
    public static Map<String, int[]> mapperOfClassic() {
        return Map.of(
                "default", new int[]{R.mipmap.img_classic_stitching_guide_en_1, R.mipmap.img_classic_stitching_guide_en_2, R.mipmap.img_classic_stitching_guide_en_3},
                "cn", new int[]{R.mipmap.img_classic_stitching_guide_cn_1, R.mipmap.img_classic_stitching_guide_cn_2, R.mipmap.img_classic_stitching_guide_cn_3},
                "hant", new int[]{R.mipmap.img_classic_stitching_guide_hant_1, R.mipmap.img_classic_stitching_guide_hant_2, R.mipmap.img_classic_stitching_guide_hant_3},
                "th", new int[]{R.mipmap.img_classic_stitching_guide_th_1, R.mipmap.img_classic_stitching_guide_th_2, R.mipmap.img_classic_stitching_guide_th_3},
                "my", new int[]{R.mipmap.img_classic_stitching_guide_my_1, R.mipmap.img_classic_stitching_guide_my_2, R.mipmap.img_classic_stitching_guide_my_3},
                "fr", new int[]{R.mipmap.img_classic_stitching_guide_fr_1, R.mipmap.img_classic_stitching_guide_fr_2, R.mipmap.img_classic_stitching_guide_fr_3},
                "pt", new int[]{R.mipmap.img_classic_stitching_guide_pt_1, R.mipmap.img_classic_stitching_guide_pt_2, R.mipmap.img_classic_stitching_guide_pt_3},
                "es", new int[]{R.mipmap.img_classic_stitching_guide_es_1, R.mipmap.img_classic_stitching_guide_es_2, R.mipmap.img_classic_stitching_guide_es_3}
        );
    }

    /**
     * Same keys and three-page shape as the classic table.
     */
    public static Map<String, int[]> mapperOfVideo() {
        return Map.of(
                "default", new int[]{R.mipmap.img_video_stitching_guide_en_1, R.mipmap.img_video_stitching_guide_en_2, R.mipmap.img_video_stitching_guide_en_3},
                "cn", new int[]{R.mipmap.img_video_stitching_guide_cn_1, R.mipmap.img_video_stitching_guide_cn_2, R.mipmap.img_video_stitching_guide_cn_3},
                "hant", new int[]{R.mipmap.img_video_stitching_guide_hant_1, R.mipmap.img_video_stitching_guide_hant_2, R.mipmap.img_video_stitching_guide_hant_3},
                "th", new int[]{R.mipmap.img_video_stitching_guide_th_1, R.mipmap.img_video_stitching_guide_th_2, R.mipmap.img_video_stitching_guide_th_3},
                "my", new int[]{R.mipmap.img_video_stitching_guide_my_1, R.mipmap.img_video_stitching_guide_my_2, R.mipmap.img_video_stitching_guide_my_3},
                "fr", new int[]{R.mipmap.img_video_stitching_guide_fr_1, R.mipmap.img_video_stitching_guide_fr_2, R.mipmap.img_video_stitching_guide_fr_3},
                "pt", new int[]{R.mipmap.img_video_stitching_guide_pt_1, R.mipmap.img_video_stitching_guide_pt_2, R.mipmap.img_video_stitching_guide_pt_3},
                "es", new int[]{R.mipmap.img_video_stitching_guide_es_1, R.mipmap.img_video_stitching_guide_es_2, R.mipmap.img_video_stitching_guide_es_3}
        );
    }

    /**
     * Two pages per key, and it is the only table with an "it" entry. `Map.of` takes at most ten
     * pairs and this table uses nine, so adding two more languages needs `Map.ofEntries`.
     */
    public static Map<String, int[]> mapperOfFlow() {
        return Map.of(
                "default", new int[]{R.mipmap.img_flow_stitching_guide_en_1, R.mipmap.img_flow_stitching_guide_en_2},
                "cn", new int[]{R.mipmap.img_flow_stitching_guide_cn_1, R.mipmap.img_flow_stitching_guide_cn_2},
                "hant", new int[]{R.mipmap.img_flow_stitching_guide_hant_1, R.mipmap.img_flow_stitching_guide_hant_2},
                "th", new int[]{R.mipmap.img_flow_stitching_guide_th_1, R.mipmap.img_flow_stitching_guide_th_2},
                "my", new int[]{R.mipmap.img_flow_stitching_guide_my_1, R.mipmap.img_flow_stitching_guide_my_2},
                "fr", new int[]{R.mipmap.img_flow_stitching_guide_fr_1, R.mipmap.img_flow_stitching_guide_fr_2},
                "it", new int[]{R.mipmap.img_flow_stitching_guide_it_1, R.mipmap.img_flow_stitching_guide_it_2},
                "pt", new int[]{R.mipmap.img_flow_stitching_guide_pt_1, R.mipmap.img_flow_stitching_guide_pt_2},
                "es", new int[]{R.mipmap.img_flow_stitching_guide_es_1, R.mipmap.img_flow_stitching_guide_es_2}
        );
    }
}
