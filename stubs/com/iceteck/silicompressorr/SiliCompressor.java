/**
 * Stand-in for the SiliCompressor video compressor (small working replacement, not the vendor's code). It does not
 * re-encode: "compressing" copies the source video into a new file in the destination folder.
 */
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

public class SiliCompressor {

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    /**
     * Writes the output into destDir and returns its path, or "" when the source cannot be read or the output
     * cannot be written. Width, height and bitrate are ignored.
     */
    public String compressVideo(String srcPath, String destDir, int outWidth, int outHeight, int bitrate)
            throws URISyntaxException {
        File source = new File(srcPath);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        File out = new File(destDir, "VIDEO_" + System.currentTimeMillis() + (dot >= 0 ? name.substring(dot) : ".mp4"));
        try (InputStream in = new FileInputStream(source); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            out.delete();
            return "";
        }
    }
}
