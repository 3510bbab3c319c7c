/** Stand-in for the GrowingIO analytics SDK's start-up options: holds nothing (no-op, not the vendor's code). */
package com.growingio.android.sdk.collection;

public class Configuration {

    public Configuration() {
    }

    public Configuration trackAllFragments() {
        return this;
    }
}
