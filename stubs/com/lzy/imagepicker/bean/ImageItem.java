/** Stand-in for the lzy image picker's picked-image record (small working replacement, not the vendor's code). */
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {

    /** Absolute path of the image file. */
    public String path;
}
