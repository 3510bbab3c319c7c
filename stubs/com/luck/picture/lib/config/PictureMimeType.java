/** Stand-in for the PictureSelector library's media type helpers (small working replacement, not the vendor's code). */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private PictureMimeType() {
    }

    /** Images and videos. */
    public static int ofAll() {
        return 0;
    }

    public static int ofImage() {
        return 1;
    }

    /** Maps a MIME type to TYPE_IMAGE, TYPE_VIDEO or TYPE_AUDIO; anything else counts as an image. */
    public static int isPictureType(String mime) {
        if (mime != null && mime.startsWith("video")) {
            return PictureConfig.TYPE_VIDEO;
        }
        if (mime != null && mime.startsWith("audio")) {
            return PictureConfig.TYPE_AUDIO;
        }
        return PictureConfig.TYPE_IMAGE;
    }
}
