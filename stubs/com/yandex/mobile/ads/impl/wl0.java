// Stand-in for a class of Yandex's ads SDK, which is not served: the instream settings.
package com.yandex.mobile.ads.impl;

import java.util.Arrays;
import java.util.List;

public class wl0 {
    private final List<String> breakTypes;

    public wl0(List<String> breakTypes) {
        this.breakTypes = breakTypes;
    }

    /** The default settings: every break type is allowed. */
    public static wl0 a() {
        return new wl0(Arrays.asList("preroll", "midroll", "pauseroll", "postroll"));
    }

    /** The break types these settings allow. */
    public List<String> c() {
        return breakTypes;
    }
}
