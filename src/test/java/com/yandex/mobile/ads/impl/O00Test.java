/*
 * Checks that o00.a() gives true for a w1_2 named by an entry of the wl0 list, and false for a
 * w1_2 whose name is not in it.
 */
package com.yandex.mobile.ads.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class O00Test {

    @Test
    public void allowsOnlyTheBreakTypesOfTheSettings() {
        wl0 settings = new wl0(Arrays.asList("preroll", "postroll"));

        assertTrue(new o00(new w1_2("preroll"), settings).a());
        assertFalse(new o00(new w1_2("midroll"), settings).a());
    }
}
