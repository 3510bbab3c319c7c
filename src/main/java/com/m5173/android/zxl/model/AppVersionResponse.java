package com.m5173.android.zxl.model;

import lombok.Data;

/**
 * Reply of the version check; {@code data} holds the latest release.
 */
@Data
public class AppVersionResponse {
    private AppVersion data;

    @Data
    public static class AppVersion {
        /**
         * Release notes; line breaks arrive as literal backslash-n sequences.
         */
        private String description;
        /**
         * The latest version code, as numeric text.
         */
        private String latestVersion;
        private String apkUrl;
    }
}
