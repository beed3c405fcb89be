package com.cymevia.general.parentalLock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.Utils;

/**
 * This class represents A regular Dialog Window, that can manage the calling activity's screen orientation while this dialog is being presented.
 * 
 */
public class BaseDialog extends Dialog {

	/**
	 * Callers must use openDialog(); show() is overridden and only logs an error.
	 */
	private final String TAG	= BaseDialog.class.getSimpleName();

	protected boolean mIsWaitingToOpen;

	protected Activity mCallingActivity;
	/**
	 * Holds the orientation requested before the dialog opened; restore writes it back, so it
	 * stays UNSPECIFIED if nothing was saved.
	 */
	protected int mCurrentOrientationState	= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	private boolean mIsAllowedToChangeOrientation;

	private long mDisplayDuration;

	private Utils.StaticHandler mStaticHandler;

	public BaseDialog(Context context) {
		super(context);
		initDialog(context, false);
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		initDialog(context, false);
	}

	public BaseDialog(Context context, int theme, boolean allowOrientationChange) {
		super(context, theme);
		initDialog(context, allowOrientationChange);
	}

	/**
	 * Adds to the given view a child which is used to handle orientation etc.
	 * 
	 * @param view
	 */
	private void initConfigurationHelperView(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup parent	= (ViewGroup) view; 
			// The helper view forwards configuration, visibility and focus events to the on*
			// hooks; a content view that is not a ViewGroup gets no hooks.
			parent.addView(new ConfigurationHelperView(getContext()));
		}

		return;
	}

	private void initDialog(Context context, boolean allowOrientationChange) {
		if (context != null) {
			try {
				if (context instanceof Activity) {
					mCallingActivity	= (Activity) context;
				} else if (context instanceof ContextWrapper) {
					// The cast throws when the base context is not an Activity; that is caught,
					// leaving mCallingActivity null, which makes openDialog a no-op.
					mCallingActivity	= (Activity)((ContextWrapper) context).getBaseContext();
				}
				
			} catch (Exception e) { }
		}

		// Set the ability of dialog to change the activity's orientation
		mIsAllowedToChangeOrientation	= allowOrientationChange;

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Restoring here as well as in onDetachedFromWindow means the orientation can be
				// restored twice, which does no harm.
				if (mCallingActivity != null && !mCallingActivity.isFinishing() && mIsAllowedToChangeOrientation) {
					restoreUserOriginalOrientation();
				}
			}
		});
	}

	/**
	 * In order to decide when a Presentation can be shown by doing some additional checks before calling {@link #openDialog()}
	 * @return Specifies whether the Dialog is ready to be shown or not.
	 */
	public boolean getIsCanOpen() {
		// Subclasses override this to say when the dialog can be opened; the base always answers
		// false.
		return false;
	}

	protected Utils.StaticHandler getMyHandlerInstance() {
		if (mStaticHandler == null) {
			mStaticHandler	= new Utils.StaticHandler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) { }
			};
		}
		return mStaticHandler;
	}

	/**
	 * Returns the amount of time that the Dialog was presented on screen. 
	 * 
	 * @return The length of time in seconds.
	 */
	public int getTotalDisplayDuration() {
		// Seconds since the last openDialog; before any open the start time is 0, so this gives
		// seconds since the epoch.
		return (int) ( ( System.currentTimeMillis() - mDisplayDuration )  / 1000);
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mIsAllowedToChangeOrientation) {
			restoreUserOriginalOrientation();
		}
	}

	/**
	 * Called when the dialog's window focus is changed
	 * 
	 * @param isGainFocus - Specifies whether the focus is gained (True) or lost (False) 
	 */
	protected void onDialogFocusChange(boolean isGainFocus) { }

	/**
	 * Called when the dialog's orientation changes.
	 * 
	 * @param isPortraitMode - Specifies whether the orientation is Portrait (True) or Landscape (False) 
	 */
	protected void onDialogOrientationChange(boolean isPortraitMode) { }

	/**
	 * Called when the dialog is being shown / hidden / closed.
	 */
	protected void onDialogVisibilityChange(int state) { }

	/**
	 * Called when the dialog's window visibility is being changed.
	 * 
	 * @param isWindowVisible - Specifies whether the window visible (True) or hidden (False) 
	 */
	protected void onDialogWindowVisibilityChange(boolean isWindowVisible) { }

	/**
	 * Opens the dialog and sets the current orientation state. 
	 */
	public void openDialog() {
		// Does nothing when there is no usable activity or the dialog is already showing, so
		// repeated calls do not stack.
		if (mCallingActivity == null || mCallingActivity.isFinishing() || isShowing()) {
			return;
		}
		
		if(getWindow() != null) {
			// The window is made non-focusable while showing and the activity's system UI flags
			// are copied, so opening the dialog does not change the activity's bars; focus is
			// given back right after.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			getWindow().getDecorView().setSystemUiVisibility(mCallingActivity.getWindow().getDecorView().getSystemUiVisibility());
		}
		mDisplayDuration	= System.currentTimeMillis();
		// super.show() is called directly because this class's show() is blocked.
		super.show();
		
		if(getWindow() != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		
		WindowManager windowManager	= (WindowManager) mCallingActivity.getSystemService(Context.WINDOW_SERVICE);
		// Pushes the cleared flag to the window that is already shown.
		windowManager.updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());

		if (mIsAllowedToChangeOrientation) {
			// The orientation must be saved before the sensor mode is requested, or restore would
			// bring back sensor mode.
			saveUserOriginalOrientation();
			mCallingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	public void closeDialog() {
		if (mCallingActivity != null && !mCallingActivity.isFinishing()) {
			dismiss();
		}
	}

	/**
	 * Restores the user's original orientation settings (before the {@link #openDialog()} was invoked).
	 */
	public void restoreUserOriginalOrientation() {
		// No null check; calling this before the dialog has a calling activity throws.
		mCallingActivity.setRequestedOrientation(mCurrentOrientationState);
	}

	/**
	 * Saves the user's original orientation settings (before the openDialog was invoked).
	 */
	public void saveUserOriginalOrientation() {
		if (mCallingActivity != null && !mCallingActivity.isFinishing()) {
			mCurrentOrientationState	= mCallingActivity.getRequestedOrientation();
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initConfigurationHelperView(view);
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initConfigurationHelperView(view);
	}

	@Override
	public void show() {
		try {
			// The exception is thrown and caught at once, only so that the usage message gets
			// logged.
			throw new DialogException();
		} catch (Exception e) {
			KPLogger.e(TAG, "Error when trying to open dialog: " + e.getMessage());
		}
	}

	/**
	 * Handles the orientation logic
	 * 
	 */
	public class ConfigurationHelperView extends View {

		public ConfigurationHelperView(Context context) {
			super(context);
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// Any orientation other than landscape, including undefined, is reported as portrait.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				onDialogOrientationChange(false);
			} else {
				onDialogOrientationChange(true);
			}
		}
		
		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			onDialogVisibilityChange(visibility);
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			onDialogFocusChange(hasWindowFocus);
		}
		
		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			super.onWindowVisibilityChanged(visibility);
			if (visibility == View.VISIBLE) {
				onDialogWindowVisibilityChange(true);
			} else if ((visibility == View.GONE) || (visibility == View.INVISIBLE)) {
				onDialogWindowVisibilityChange(false);
			}
		}

	}

	private class DialogException extends Exception {

		private static final long serialVersionUID = 1L;

		@Override
		public String getMessage() {
			return "Don't use the show() method\nUse openDialog() instead!";
		}

	}

}
