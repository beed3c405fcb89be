package com.cymevia.general.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	private static String cacheBuster;

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	private static final String SESSION_START_KEY = "SESSION_START_KEY";
	private static final String SESSION_ID_KEY = "SESSION_ID_KEY";

	private static boolean isWebViewSupportWepPAnimations = false;
	
	private static String mDefaultUserAgent = ""; 
	
	/**
	 * Also caches the default user agent for getDefaultUserAgent and getWebViewVersion. Example:
	 * "... Chrome/45.0.2454.95 Mobile ..." gives major version 45, so WebP is supported.
	 */
	protected static boolean checkIfDeviceSupportWebPAnimations(Context context) {
		boolean isWebViewSupportWebP = false;
		mDefaultUserAgent = getDefaultUserAgentString(context);
		// get the WebView default user agent
		if (mDefaultUserAgent != null) {
			// get the Chrome version string position
			int startIndex = mDefaultUserAgent.indexOf("Chrome");

			// check if Chrome exist in user agent
			if (startIndex != -1) {
				// truncate the string to the beginning of Chrome string
				String truncatedString = mDefaultUserAgent.substring(startIndex,
						mDefaultUserAgent.length());

				// run the string over the space delimiter
				String[] spaceSections = truncatedString.split(" ");

				// check we got back some space delimiters
				if (spaceSections != null && spaceSections.length > 0) {
					// take the first section of the space sections array,
					// it will have the Chrome/{chrome version} inside
					String chromeVersionWholeString = spaceSections[0];

					// run a split on former section with the slash mark
					String[] slashSections = chromeVersionWholeString
							.split("/");

					// check we got back some slash delimiters
					if (slashSections != null && slashSections.length > 1) {
						// take the second section (index 1) of the slash
						// sections array.
						// It will have the {chrome version} exist there
						String chromeVersion = slashSections[1];

						// run a split on former section with the dot mark
						// it will separate the float number like 45.123 to
						// 45 and 123
						String[] dotSections = chromeVersion.split(Pattern
								.quote("."));

						// check we got back some dot delimiters
						if (dotSections != null && dotSections.length > 0) {
							// take the main version, it is the first index
							// in the dot sections
							String mainVersion = dotSections[0];

							try {
								int mainVersionInt = Integer
										.parseInt(mainVersion);

								// WebView with Chrome version 32 or above
								// can show WebP animations
								if (mainVersionInt >= 32) {
									isWebViewSupportWebP = true;
								} else {
									isWebViewSupportWebP = false;
								}
							} catch (NumberFormatException e) {
								isWebViewSupportWebP = false;
							}
						}
					}
				}
			}
		}

		return isWebViewSupportWebP;
	}

	// check if we have permission in manifest
	public static boolean checkManifestPermission(Context context,
			String permission) {
		if (TextUtils.isEmpty(permission)) {
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		} else {
			return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		}
	}

	/**
	 * Deletes files and folders older than numDays, depth first. Returns the number removed. A
	 * non-directory or null dir returns 0.
	 */
	public static int clearCacheFolder(final File dir, final int numDays) {

		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {

					// first delete subdirectories recursively
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, numDays);
					}

					// then delete the files and subdirectories in this dir
					// only empty directories can be deleted, so subdirs have
					// been done first
					if (child.lastModified() < new Date().getTime() - numDays
							* DateUtils.DAY_IN_MILLIS) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, String.format("Failed to clean the cache, error %s",
						e.getMessage()));
			}
		}
		return deletedFiles;

	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density, e.g. 320 px at 480 dpi gives 106.67 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static int dpTOpx(Context context, float dpValue) {
		// The result is truncated rather than rounded, e.g. 1.5 dp at density 1.0 gives 1.
		int result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
		return result;
	}

	public static int dpTOpx(Resources resources, float dpValue) {
		int result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, resources.getDisplayMetrics());
		return result;
	}

	public static String fixUrlLink(String oldLink) {
		// Only strings containing "http" are changed. Spaces are encoded and '+' becomes '_'.
		if (oldLink != null && (oldLink.contains("http") || oldLink.contains("https"))) {
			oldLink = oldLink.trim();
			if (oldLink.contains(" ")) {
				oldLink = oldLink.replace(" ", "%20");
			}
            if (oldLink.contains("+")) {
                oldLink = oldLink.replace("+", "_");
            }
		}
		return oldLink;
	}

	/**
	 * Lock-free id generator. The compare-and-set loop retries if another thread took the same
	 * value.
	 */
	public static int generateViewId() {
		for (; ; ) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) {
				newValue = 1; // Roll over to 1, not 0.
			}
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}


	public static String getAppVersionCode(Context activity) {
		try {
			int v = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			return String.valueOf(v);
		} catch (Exception e) {
			KPLogger.e(TAG, "Error when trying to get app version code: " + e.getMessage());
		}
		return null;

	}

	public static String getAppVersionName(Context activity) {
		String version = null;
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			KPLogger.e(TAG, "Error when trying to get app version name: " + e.getMessage());
		}
		return version;
	}

	public static String getCacheBuster() {
		// Fresh random value on each call, in 0 to 38974. The static cacheBuster field is not used
		// here.
		final int cacheBuster = new Random().nextInt(38975);
		return new Integer(cacheBuster).toString();
	}

	public static String getCarrierName(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return manager.getNetworkOperatorName();
		} catch (Exception e) {
			KPLogger.e(TAG, e.getMessage());
			return "Unknown";
		}
	}

	public static String getDefaultUserAgent() {
		return mDefaultUserAgent;
	}

	private static String getDefaultUserAgentString(Context context) {
		try {
			// If the default user agent throws with an InvocationTargetException cause, a
			// placeholder is returned. Any other failure builds a WebView, which needs a thread
			// with a Looper.
			return WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
			Throwable throwable = e.getCause();
			if (throwable != null && throwable instanceof InvocationTargetException) {
				return "UnknownUserAgent";
			}

		}
		// otherwise fall back to a WebView instance's user agent

		return new WebView(context).getSettings().getUserAgentString();

	}

	public static String getDeviceReferral(Context context) {
		String refferal;
		String publisherId = SharedPreferencesUtils.loadStringValue(context, "PUBLISHER_ID");
		refferal = "SDK_";
		if (context != null) {
			refferal = "SDK_" + context.getPackageName();
			refferal += "_";
			if (publisherId != null) {
				refferal += publisherId;
			}
		}
		KPLogger.d(TAG, "Device Referral>> " + refferal);
		return refferal;
	}

	public static double getDeviceScreenSizeInInches(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		mDisplay.getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// Display.getRealSize gives the 'real' screen size
		// (including additional system ui etc)
		try {
			Point realSize = new Point();
			// Looked up by reflection, so devices without getRealSize keep the getMetrics size.
			Display.class.getMethod("getRealSize", Point.class).invoke(mDisplay, realSize);
			width = realSize.x;
			height = realSize.y;
		} catch (Exception ignored) {
		}

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		double x = Math.pow(width / dm.xdpi, 2);
		double y = Math.pow(height / dm.ydpi, 2);
		// Diagonal from the pixel size and physical dpi, e.g. 1080x1920 at 480 dpi gives about 4.6
		// inches.
		double screenInches = Math.sqrt(x + y);
		// Rounds the decimal part of the number to the nearest tenth
		screenInches = Math.round(screenInches * 10.0) / 10.0;
		return screenInches;
	}

	public static String getDeviceType(Context context) {
		if (isTablet(context)) {
			return "2";
		}
		return "1";
	}

	public static int getNavigationBarHeight(Context context) {
		int result = 0;
		try {
			Resources resources = context.getResources();
			// Picks the dimension name for the current orientation. An unknown id gives 0.
			int resourceId = resources.getIdentifier(resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
			if (resourceId > 0) {
				result = resources.getDimensionPixelSize(resourceId);
			}
		} catch (Resources.NotFoundException e) {
			return 0;
		}
		return result;
	}

	public static String getNetworkType(Context context) {
		String network_type = "";
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, ni is null. The exception is caught, so the result stays "".
			NetworkInfo ni = cm.getActiveNetworkInfo();
			boolean isWifi = (ni.getType() == ConnectivityManager.TYPE_WIFI);
			if (isWifi) {
				network_type = "WIFI";
			} else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (ni.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_GSM:
						network_type = "2G";
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
						network_type = "3G";
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_IWLAN:
					// Subtype 19 is matched by number, as the inline comment names it.
					case 19: // LTE_CA
						network_type = "4G";
						break;
					case TelephonyManager.NETWORK_TYPE_NR:
						network_type = "5G";
						break;
					default:
						// Mobile subtypes not listed above map to "UG".
						network_type = "UG";
						break;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, " " + e.getMessage());
		}
		return network_type;
	}

	// returns the real screen width when isWidth is true, otherwise the real screen height
	@SuppressLint("NewApi")
	public static int getScreenSize(Context context, boolean isWidth) {
		Point screenSize = getScreenSize(context);
		return (isWidth ? screenSize.x : screenSize.y);
	}

	@SuppressLint("NewApi")
	public static Point getScreenSize(Context context) {
		Point screen = new Point();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getRealSize(screen);
		return screen;
	}

	@SuppressLint("NewApi")
	public static Point getScreenSizeTemp(Context context, boolean ignoreSystemUi) {
		Point screen = new Point();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (ignoreSystemUi) {
			display.getRealSize(screen);
		} else {
			display.getSize(screen);
		}
		return screen;
	}

	public static String getSessionId(Context context) {

		long sessionStartTime = SharedPreferencesUtils.loadLongValue(context,
				SESSION_START_KEY, 0);
		long currentTime = System.currentTimeMillis();

		String sessionId = SharedPreferencesUtils.loadStringValue(context,
				SESSION_ID_KEY);

		// A new UUID is made when none is stored, when the stored one is over 30 days old, or when
		// the clock is behind the saved start.
		if (sessionId == null // never had session (first time device)
				|| (currentTime - sessionStartTime) > TimeUnit.DAYS.toMillis(30) // session is more than 30 days old
				|| currentTime < sessionStartTime) {
			sessionId = UUID.randomUUID().toString();
			SharedPreferencesUtils.saveSession(context, SESSION_START_KEY, currentTime,
					SESSION_ID_KEY, sessionId);
		}

		return sessionId;
	}

	/**
	 * Uses the user agent cached by preInitiate and returns the full version, e.g.
	 * "c_45.0.2454.95". Without a Chrome token it returns "w".
	 */
	public static String getWebViewVersion() {
		// get the WebView default user agent
		String defaultUserAgent = getDefaultUserAgent();
		if (defaultUserAgent != null) {
			// get the Chrome version string position
			int startIndex = defaultUserAgent.indexOf("Chrome");

			// check if Chrome exist in user agent
			if (startIndex != -1) {
				// truncate the string to the beginning of Chrome string
				String truncatedString = defaultUserAgent.substring(startIndex, defaultUserAgent.length());

				// run the string over the space delimiter
				String[] spaceSections = truncatedString.split(" ");

				// check we got back some space delimiters
				if (spaceSections != null && spaceSections.length > 0) {
					// take the first section of the space sections array,
					// it will have the Chrome/{chrome version} inside
					String chromeVersionWholeString = spaceSections[0];

					// run a split on former section with the slash mark
					String[] slashSections = chromeVersionWholeString.split("/");

					// check we got back some slash delimiters
					if (slashSections != null && slashSections.length > 1) {
						// take the second section (index 1) of the slash
						// sections array.
						// It will have the {chrome version} exist there
						String chromeVersion = slashSections[1];
						return "c_" + chromeVersion;
					}
				}
			}
		}

		return "w";
	}

	public static boolean isTablet(Context context) {
		boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		isTablet = isTablet
				|| (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		// Reports a tablet for large or xlarge layouts, or a diagonal of 7 inches or more.
		isTablet = isTablet || (getDeviceScreenSizeInInches(context) >= 7);
		return isTablet;
	}

	public static boolean isUiThread() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Looper.getMainLooper().isCurrentThread();
		} else {
			return (Thread.currentThread() == Looper.getMainLooper().getThread());
		}
	}

	public static boolean isWebViewSupportWebP() {
		return isWebViewSupportWepPAnimations;
	}

	public static void preInitiate(Context context) {
		isWebViewSupportWepPAnimations = checkIfDeviceSupportWebPAnimations(context);
	}

	/**
	 * Integers and numeric strings become res URIs. http(s) stays a web URI. Paths containing mnt/
	 * or storage/ become file URIs. Any other string becomes an asset URI, and null gives
	 * Uri.EMPTY.
	 */
	public static Uri prepareCorrectUri(Object uriItem) {
		if (uriItem != null) {
			if (uriItem instanceof Uri) {
				return (Uri) uriItem;
			} else if (uriItem instanceof Integer) {
				return Uri.parse("res:///" + uriItem);
			} else if (uriItem instanceof File) {
				return Uri.fromFile((File) uriItem);
			} else {
				int resourceId = -1;
				try {
					// A non-String of another type throws ClassCastException here, which is not
					// caught.
					resourceId = Integer.parseInt((String) uriItem);
				} catch (NumberFormatException nfe) {
					resourceId = -1;
				}
				if (resourceId != -1) {
					return Uri.parse("res:///" + resourceId);

				} else if (((String) uriItem).startsWith("http://") || ((String) uriItem).startsWith("https://")) {
					return Uri.parse((String) uriItem);
				} else if (((String) uriItem).contains("mnt/") || ((String) uriItem).contains("storage/")) {
					return Uri.fromFile(new File((String) uriItem));
				}
				return Uri.parse("asset:///" + uriItem);
			}
		}
		return Uri.EMPTY;
	}

	public static String readStringFromAssets(Context context, String FILE_NAME) {
		try {
			StringBuilder buf = new StringBuilder();
			InputStream json = context.getAssets().open(FILE_NAME);
			BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
			String str;
			// Line breaks are dropped, so the lines are joined with no separators.
			while ((str = in.readLine()) != null) {
				buf.append(str);
			}
			in.close();
			return buf.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressLint("NewApi")
	public static void setOnGlobalLayoutFinishListener(final View view, final OnGlobalLayoutFinishedListener layoutFinishedListener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed on the first callback, so the listener fires only once.
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (layoutFinishedListener != null) {
					layoutFinishedListener.onLayoutFinished();
				}
			}
		});
	}

	public static int spTOpx(Context context, float spValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
	}

	public interface OnGlobalLayoutFinishedListener {
		void onLayoutFinished();
	}

	public static class StaticHandler extends Handler {
		public StaticHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

}
