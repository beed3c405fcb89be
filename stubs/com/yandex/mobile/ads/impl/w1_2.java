// Stand-in for a class of Yandex's ads SDK, which is not served: an instream ad break.
package com.yandex.mobile.ads.impl;

public class w1_2 {
    private final String type;

    public w1_2(String type) {
        this.type = type;
    }

    /** The break's type, for example "preroll". */
    public String c() {
        return type;
    }
}
