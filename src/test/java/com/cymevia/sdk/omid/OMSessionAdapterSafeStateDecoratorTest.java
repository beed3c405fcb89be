/*
 * Checks that the decorator passes start and finish to the wrapped session only in order. A finish
 * before any start is dropped, a repeated start or finish passes once, and a start after finish
 * never reaches the session.
 */
package com.cymevia.sdk.omid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OMSessionAdapterSafeStateDecoratorTest {

    /**
     * Each forwarded call appends its name and a space, so the final string shows exactly which
     * calls got through and in what order.
     */
    private final StringBuilder calls = new StringBuilder();
    private final OMSessionAdapterSafeStateDecorator session = new OMSessionAdapterSafeStateDecorator(new OMSessionAdapter() {
        @Override
        public void start() {
            calls.append("start ");
        }

        @Override
        public void finish() {
            calls.append("finish ");
        }
    });

    @Test
    public void startsOnceThenFinishesOnceAndNeverRestarts() {
        session.finish();
        session.start();
        session.start();
        session.finish();
        session.finish();
        session.start();

        assertEquals("start finish ", calls.toString());
    }
}
