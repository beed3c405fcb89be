/*
 * Shows a platform toast through the context given at creation; getSdkInstance makes a new wrapper
 * on every call, so no instance is shared.
 */
package com.cymevia.general.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * The SDK's toasts.
 */
public class SdkToast {

	private final Context mContext;

	private SdkToast(Context context) {
		mContext = context;
	}

	public static SdkToast getSdkInstance(Context context) {
		return new SdkToast(context);
	}

	public void showToast(String text, int duration) {
		Toast.makeText(mContext, text, duration).show();
	}
}
