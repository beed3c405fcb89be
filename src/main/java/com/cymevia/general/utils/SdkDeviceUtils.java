package com.cymevia.general.utils;

import android.content.Context;

import java.io.File;

public class SdkDeviceUtils {

	private static final String SDK_FOLDER = "CymeVia";

	/**
	 * The SDK's folder in the app's inner storage, made when missing.
	 */
	public static File getInnerStoragePathIfPosible(Context context) {
		File folder = new File(context.getFilesDir(), SDK_FOLDER);
		// The result of mkdirs is not checked, so the folder is returned whether or not it exists.
		folder.mkdirs();
		return folder;
	}
}
