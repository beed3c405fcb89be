/*
 * Wraps another OMSessionAdapter and lets its start and finish calls through only in that order.
 * Start passes only while nothing has started yet, and finish passes only after a start. Any other
 * call is logged and dropped, so a finish before start, or a second start or finish, never reaches
 * the wrapped session.
 */
package com.cymevia.sdk.omid;

import com.cymevia.general.utils.KPLogger;

public class OMSessionAdapterSafeStateDecorator implements OMSessionAdapter {
    public static final String TAG = OMSessionAdapterSafeStateDecorator.class.getSimpleName();

    private enum SessionState {
        notStarted,
        started,
        finished
    }

    private OMSessionAdapter adSession;
    /**
     * State only moves forward from notStarted to started to finished, so a finished decorator can
     * never be started again.
     */
    private SessionState sessionState = SessionState.notStarted;

    public OMSessionAdapterSafeStateDecorator(OMSessionAdapter adSession) {
        this.adSession = adSession;
    }

    @Override
    public void finish() {
        if(sessionState == SessionState.started){
            KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.finish() invoked");
            adSession.finish();
            KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.finish() complete");
            // The state is set only after the wrapped finish returns, so if that call throws, the
            // state stays started and finish can be tried again.
            sessionState = SessionState.finished;
        } else {
            KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.finish() is called, while session state is "
                    + sessionState.name() + ", ignoring");
        }
    }

    @Override
    public void start() {
        if(sessionState == SessionState.notStarted){
            KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.start() invoked");
            adSession.start();
            KPLogger.d(TAG, "OMSDK implementation: OMSessionAdapter.start() complete");
            sessionState = SessionState.started;
        } else {
            KPLogger.w(TAG, "OMSDK implementation: OMSessionAdapter.start() is called, while session state is "
                    + sessionState.name() + ", ignoring");
        }
    }
}
