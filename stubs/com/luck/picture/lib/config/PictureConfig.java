/** Stand-in for the PictureSelector library's constants (small working replacement, not the vendor's code). */
package com.luck.picture.lib.config;

public final class PictureConfig {

    public static final int CHOOSE_REQUEST = 188;

    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;

    /** selectionMode values. */
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;

    /** Result extra: an ArrayList of LocalMedia. */
    public static final String EXTRA_RESULT_SELECTION = "extra_result_media";

    private PictureConfig() {
    }
}
