/*
 * A layout that holds one ad page view, sized 320 by 50 dp, and stays GONE until nativeShow. load,
 * show and close go through the presenter, which drives the page; nativeShow and hideInternal only
 * change this view's visibility. The presenter's events are relayed to the host's listener, and
 * with auto-show on, a ready banner is shown at once. If the SDK is not yet initialised, the
 * presenter is registered on the event bus instead of being started.
 */
package com.cymevia.sdk.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cymevia.general.WidgetType;
import com.cymevia.general.utils.Utils;
import com.cymevia.sdk.CymeViaSDK;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.internal.banner.KPBannerListener;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;

import org.greenrobot.eventbus.EventBus;

/**
 * The banner: a view that the host holds, hidden until the banner shows, at its position (its
 * gravity) in its parent. Its page starts once the SDK is initialized.
 */
public class KPBannerView extends FrameLayout {

	private static final int BANNER_WIDTH = 320; // dp
	private static final int BANNER_HEIGHT = 50; // dp

	public enum Position {
		TOP_CENTER(Gravity.TOP | Gravity.CENTER_HORIZONTAL),
		BOTTOM_CENTER(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL),
		TOP_LEFT(Gravity.TOP | Gravity.LEFT),
		TOP_RIGHT(Gravity.TOP | Gravity.RIGHT),
		BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
		BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

		private final int mGravity;

		Position(int gravity) {
			mGravity = gravity;
		}
	}

	private final Activity mActivity;
	private final KPBannerPresenter mPresenter;
	private final HtmlViewWrapper mHtmlViewWrapper;
	private Position mPosition = Position.BOTTOM_CENTER;
	private boolean mAutoShow;
	private KPBannerListener mBannerListener;

	public KPBannerView(Activity activity) {
		super(activity);
		mActivity = activity;
		// Hidden from the start, so the host can add the view to its layout before any banner is
		// ready.
		setVisibility(GONE);
		mHtmlViewWrapper = new HtmlViewWrapper(activity, CymeViaSDK.getAPIManager());
		mHtmlViewWrapper.setWidgetType(WidgetType.WIDGET_TYPE_BANNER.getStringValue());
		addView(mHtmlViewWrapper, new LayoutParams(Utils.dpTOpx(activity, BANNER_WIDTH), Utils.dpTOpx(activity, BANNER_HEIGHT)));
		mPresenter = new KPBannerPresenter(this);
		// Each event is passed on only when the host has set a listener. The field is read on
		// every event, so a listener set or replaced later still hears the events that follow.
		mPresenter.setBannerListener(new KPBannerListener() {
			@Override
			public void onBannerReady() {
				if (mBannerListener != null) {
					mBannerListener.onBannerReady();
				}
				// Auto-show runs after the host hears onBannerReady, so ready always reaches the
				// host before the show starts.
				if (mAutoShow) {
					show();
				}
			}

			@Override
			public void onBannerLoadFailed(KPError error) {
				if (mBannerListener != null) {
					mBannerListener.onBannerLoadFailed(error);
				}
			}

			@Override
			public void onBannerShowFailed(KPError error) {
				if (mBannerListener != null) {
					mBannerListener.onBannerShowFailed(error);
				}
			}

			@Override
			public void onBannerShowSuccess() {
				if (mBannerListener != null) {
					mBannerListener.onBannerShowSuccess();
				}
			}

			@Override
			public void onBannerImpression() {
				if (mBannerListener != null) {
					mBannerListener.onBannerImpression();
				}
			}

			@Override
			public void onBannerClose() {
				if (mBannerListener != null) {
					mBannerListener.onBannerClose();
				}
			}
		});
		if (CymeViaSDK.isInitialised()) {
			// after the constructor, so that the host's listener hears how the init went
			new Handler(Looper.getMainLooper()).post(mPresenter::init);
		} else {
			// Before init, the presenter waits on the event bus, which carries the INIT_SDK
			// message that initialize posts.
			EventBus.getDefault().register(mPresenter);
		}
	}

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * Loads the banner's page, whose calls reach the presenter.
	 */
	public void startBannerWebLogic(String url) {
		// The listener is set before the page loads, so the page's first callbacks already reach
		// the presenter.
		mHtmlViewWrapper.setHtmlWebViewListener(mPresenter.getHtmlWebViewInterface());
		mHtmlViewWrapper.loadHtml(url);
	}

	public void load() {
		mPresenter.load(mHtmlViewWrapper);
	}

	public void show() {
		mPresenter.show(mHtmlViewWrapper);
	}

	public void close() {
		mPresenter.close(mHtmlViewWrapper);
	}

	/**
	 * Shows the banner at its position.
	 */
	public void nativeShow() {
		// Position is applied again here because the parent may have set this view's layout params
		// after setBannerPosition ran.
		applyPosition();
		setVisibility(VISIBLE);
	}

	public void hideInternal() {
		setVisibility(GONE);
	}

	public void setBannerPosition(Position position) {
		mPosition = position;
		applyPosition();
	}

	/**
	 * Gravity is set on the page view inside this layout, and also on this view inside its parent
	 * when the parent uses FrameLayout params; other parents' params are left unchanged.
	 * requestLayout makes the new gravity take effect.
	 */
	private void applyPosition() {
		((LayoutParams) mHtmlViewWrapper.getLayoutParams()).gravity = mPosition.mGravity;
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params instanceof LayoutParams) {
			((LayoutParams) params).gravity = mPosition.mGravity;
		}
		requestLayout();
	}

	/**
	 * When set, a loaded banner shows itself.
	 */
	public void setAutoShow(boolean autoShow) {
		mAutoShow = autoShow;
	}

	public void setBannerListener(KPBannerListener bannerListener) {
		mBannerListener = bannerListener;
	}
}
