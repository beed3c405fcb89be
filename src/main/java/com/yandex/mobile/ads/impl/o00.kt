/*
 * Computes p_2.N once at construction from settings and ad break; a() returns that stored result.
 */
package com.yandex.mobile.ads.impl

import com.yandex.mobile.ads.impl.q5.p_2

class o00 @JvmOverloads constructor(
    adBreak: w1_2,
    instreamSettings: wl0 = wl0.a()
) {
    private val a: Boolean = p_2.N(instreamSettings.c(), adBreak.c())

    fun a(): Boolean = a
}
