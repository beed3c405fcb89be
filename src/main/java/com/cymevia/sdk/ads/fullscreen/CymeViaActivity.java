/*
 * Shows a full-screen interstitial ad by hosting an HtmlViewWrapper inside a black RelativeLayout.
 * The view comes from HtmlManager, looked up by the placement id in the launching intent. onCreate
 * registers this activity on the default EventBus and finishes it if the intent, the placement id
 * or the view is missing, or if anything throws. onResume starts the ad once after a short delay
 * and resumes it on later resumes, while onPause pauses it and drops pending handler tasks. A
 * CLOSE_FULL_SCREEN_AD event finishes the activity, and onDestroy posts close events keyed by the
 * placement id, unregisters, and tears the view down a second later.
 */
package com.cymevia.sdk.ads.fullscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cymevia.general.EventMessage;
import com.cymevia.general.WidgetType;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.sdk.ads.internal.html_view.HtmlManager;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CymeViaActivity extends Activity {
    public static final String TAG = CymeViaActivity.class.getSimpleName();
    /**
     * Intent extra key read in onCreate; a caller that omits it gets a null placement id, and the
     * activity finishes at once.
     */
    public static final String UNIQUE_PLACEMENT_ID_KEY = "unique_placement_id_key";
    public static final String AD_TYPE_KEY = "ad_type_key";

    public static final String STYLE_ID_KEY = "styleId";
    public static final String DISABLE_BACK_KEY = "disableBack";
    /**
     * Opaque black (alpha 0xff) background of mInnerContainer, shown behind the web view.
     */
    protected int mBgColor = 0xff000000;
    protected HtmlViewWrapper mWebView;

    /**
     * Captured from getRequestedOrientation on every onResume and handed back to
     * setRequestedOrientation in onDestroy.
     */
    private int mPreviousOrientation;
    private boolean mIsImmersive = true;
    /**
     * Stays true until the delayed startAd task actually runs; after that, resumes call
     * resumeVastAd instead.
     */
    private boolean mIsFirstLaunch = true;
    private boolean mIsBackDisabled = false;
    /**
     * Stays "-1" only when no intent arrives; getStringExtra replaces it with null when the extra
     * is absent, which makes onCreate finish.
     */
    private String mUniquePlacementId = "-1";
    /**
     * Copied from the flag of a CLOSE_FULL_SCREEN_AD event; when it is true, onDestroy skips
     * posting CLOSED.
     */
    boolean isShowFailed = false;
    /**
     * Main-looper handler for the delayed start, bring-to-front and teardown tasks; it is created
     * in onCreate, so it is still null if setup threw before that line.
     */
    private Handler mHandler;
    protected RelativeLayout mInnerContainer;

    /**
     * Hides the status and navigation bars with sticky immersive flags. The listener re-applies
     * the same flags whenever the system reports the fullscreen flag cleared, e.g. after the user
     * swipes the bars in.
     */
    private void applyImmersiveMode() {
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // When the intent set disableBack to true, back presses are swallowed and the activity
        // stays open.
        if (!mIsBackDisabled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Guarded because EventBus throws when the same subscriber registers twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            mHandler = new Handler(getMainLooper());

            Intent intent = getIntent();

            if (intent != null) {
                mUniquePlacementId = intent.getStringExtra(UNIQUE_PLACEMENT_ID_KEY);
                String styleId = intent.getStringExtra(STYLE_ID_KEY);
                mIsBackDisabled = intent.getBooleanExtra(DISABLE_BACK_KEY, false);

                // A null placement id calls finish() but execution continues; mWebView then stays
                // null, so the next branch calls finish() again.
                if (mUniquePlacementId != null) {
                    mWebView = HtmlManager.getIntrstDefaultHtmlView(mUniquePlacementId);
                } else {
                    finish();
                }

                if (mWebView != null) {
                    // Keeps the rewarded type only when the view already carries it; a null or any
                    // other type becomes plain interstitial.
                    if(mWebView.getWidgetType() != null) {
                        if (mWebView.getWidgetType().equals(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue())) {
                            mWebView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue());
                        } else {
                            mWebView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
                        }
                    } else {
                        mWebView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
                    }
                    mWebView.setStyleID(styleId);
                    // Hands the view this activity as its current context before the view is added
                    // to the layout.
                    mWebView.setInFocusActivityContext(this);
                    mInnerContainer = new RelativeLayout(this);
                    mInnerContainer.setBackgroundColor(mBgColor);
                    mInnerContainer.addView(mWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    setContentView(mInnerContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // The ad is stopped immediately, but destroy and removal run 1000 ms later on
            // mHandler; the finally block clears both fields even if destroy throws.
            mWebView.stopVastAd();
            mHandler.postDelayed(() -> {
                try {
                    if (mWebView != null) {
                        mWebView.destroy();
                        if (mInnerContainer != null)
                            mInnerContainer.removeView(mWebView);
                    }
                } catch (Throwable e) {
                    KPLogger.e(TAG, e.getMessage());
                } finally {
                    mWebView = null;
                    mInnerContainer = null;
                }
            }, 1000);
        }

        if (mUniquePlacementId != "-1") {
            EventMessage messageClose = new EventMessage(EventMessage.MessageType.INTERSTITIAL_AD_CLOSE);
            messageClose.setAdditionalParam(mUniquePlacementId);
            EventBus.getDefault().post(messageClose);
        }
        // Skipped when the closing event reported a failed show.
        if (!isShowFailed) {
            EventMessage messageClose = new EventMessage(EventMessage.MessageType.CLOSED);
            messageClose.setAdditionalParam(mUniquePlacementId);
            EventBus.getDefault().post(messageClose);
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        setRequestedOrientation(mPreviousOrientation);

        // Replaces the content with an empty view and removes the visibility listener installed by
        // applyImmersiveMode.
        View clearer = new View(this);
        setContentView(clearer);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        super.onDestroy();
    }

    /**
     * Receives EventBus messages; PARENTAL_DIALOG_CLOSE calls onResume directly, which starts or
     * resumes the ad and queues another bring-to-front.
     */
    @Subscribe
    public void onHandleEvent(EventMessage event) {
        if (event.getMessageType() == EventMessage.MessageType.CLOSE_FULL_SCREEN_AD) {
            isShowFailed = event.isFlag();

            // Drops pending start and bring-to-front tasks before finishing.
            mHandler.removeCallbacksAndMessages(null);
            if (!isFinishing())
                finish();
        } else if (event.getMessageType() == EventMessage.MessageType.PARENTAL_DIALOG_CLOSE) {
            onResume();
        }
    }

    @Override
    protected void onPause() {
        // Clearing tasks here also drops a first start that has not run yet, so mIsFirstLaunch
        // stays true and the next onResume schedules startAd again.
        mHandler.removeCallbacksAndMessages(null);
        if (mWebView != null) {
            try {
                mWebView.pauseVastAd();
            } catch (Exception ignored) {
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPreviousOrientation = getRequestedOrientation();
        if (mWebView != null) {
            if (mIsFirstLaunch) {
                // startAd runs 100 ms after the first resume; mIsFirstLaunch flips only when that
                // task executes.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsFirstLaunch = false;
                        mWebView.startAd();
                    }
                }, 100);
            } else {
                mWebView.resumeVastAd();
            }
            // Every resume also raises the web view above its siblings 200 ms later.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWebView.bringToFront();
                }
            }, 200);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the immersive flags each time the window regains focus, e.g. after a dialog
        // closes.
        if (hasFocus && mIsImmersive) {
            applyImmersiveMode();
        }
    }
}
