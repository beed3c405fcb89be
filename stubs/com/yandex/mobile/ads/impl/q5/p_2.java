// Stand-in for a class of Yandex's ads SDK, which is not served: a list helper.
package com.yandex.mobile.ads.impl.q5;

import java.util.List;

public class p_2 {
    /** Whether the list holds the type. */
    public static boolean N(List<String> types, String type) {
        return types != null && types.contains(type);
    }
}
