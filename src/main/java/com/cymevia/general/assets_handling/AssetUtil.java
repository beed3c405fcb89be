package com.cymevia.general.assets_handling;

import android.content.Context;

import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.utils.KPAsyncTask;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.PropertiesObj;
import com.cymevia.general.utils.SdkDeviceUtils;
import com.cymevia.general.utils.Utils;
import com.cymevia.sdk.utils.TestUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * AssetUtil.class
 * Handles parsing of the style assets and the asset files
 * kept in local storage for use within the SDK.
 */
public class AssetUtil {

	private static final String PANEL_FAMILY_ASSETS = "panelFamily";
	/**
	 * These are the top-level keys parseAssets checks, testing globalStyleParams first, then
	 * interstitial, then banner.
	 */
	private static final String INTERSTITIAL_ASSETS = "interstitial";
	private static final String BANNER_ASSETS = "banner";
	private static final String GLOBAL_STYLE_PARAMS = "globalStyleParams";
	private static final String TAG = "AssetUtil";

	/**
	 * Keeps everything after the last slash, so "a/b/img.png" gives "img.png". A URL with no slash
	 * has lastIndexOf -1 and comes back whole, and a null URL gives null.
	 */
	private static String createAssetFileName(String url) {
		String fileName = null;
		if (url != null) {
			fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
		}
		return fileName;
	}
	
	/**
	 * Joins the whole URL with its slashes removed and the last path segment, so "a/b.png" gives
	 * "ab.png" + "b.png". getAssetFile2 and deleteAssetFile2 use this naming, not
	 * createAssetFileName's.
	 */
	private static String createAssetFileName2(String url) {
		String fileName = null;
		if (url != null) {
			String firstPart = url.replace("/", "");
			fileName = firstPart + url.substring(url.lastIndexOf("/") + 1, url.length());
		}
		return fileName;
	}
	
	public static void deleteAssetFile(Context context, String url) {
		if (url != null) {
			String fileName = createAssetFileName(url);
			File root = SdkDeviceUtils.getInnerStoragePathIfPosible(context);
			File file = new File(root, fileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public static void deleteAssetFile2(Context context, String url) {
		if (url != null) {
			String fileName = createAssetFileName2(url);
			File root = SdkDeviceUtils.getInnerStoragePathIfPosible(context);
			File file = new File(root, fileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Lists candidate names for the value at key, taking the array at key + "Arr" as alternative
	 * extensions. The base runs up to and including the last dot, so "img/top.png" with
	 * ["webp","png"] gives "img/top.webp" (only when Utils.isWebViewSupportWebP()) and then
	 * "img/top.png". With no dot the base is "". If nothing is added, the list holds just the raw
	 * value, which is "" for a missing key, so the list is never empty.
	 */
	public static ArrayList<String> generateAssetFileImageList(JSONObject newStyleParams, String key) {
		ArrayList<String> array = new ArrayList<>();
		String ext = newStyleParams.optString(key);
		if (newStyleParams.has(key + "Arr")) {
			JSONArray arr = newStyleParams.optJSONArray(key + "Arr");
			if (arr != null && arr.length() > 0 && ext != null) {
				String mainName = ext.substring(0, ext.lastIndexOf(".") + 1);
				for (int i = 0; i < arr.length(); i++) {
					String arrExt = arr.optString(i, "");
					if (arrExt.equals("webp") || arrExt.equals("webP") || arrExt.equals("WEBP")) {
						if (Utils.isWebViewSupportWebP()) {
							array.add(mainName + arrExt);
						}
					} else {
						array.add(mainName + arrExt);
					}
				}
			}
		}
		if (array.isEmpty()) {
			array.add(ext);
		}
		return array;
	}

	public static boolean createAssetFile(Context context, String url) {
        if (url == null || url.equals(""))
            return true; // nothing to load for an empty asset URL

		// Block plain HTTP outside multi-environment builds
		if (!TestUtils.isMultiEnv() && url.startsWith("http://"))
			return false;

        String fileName = createAssetFileName(url);
		File root = SdkDeviceUtils.getInnerStoragePathIfPosible(context);

		File file = new File(root, fileName);
		file.exists();
		return true;
	}

	public static File getAssetFile(Context context, String url) {
		File file = null;
		if (url != null) {
			try {

				// Block plain HTTP outside multi-environment builds
				if (!TestUtils.isMultiEnv() && url.startsWith("http://"))
					return null;

				String fileName = createAssetFileName(url);
				File root = SdkDeviceUtils.getInnerStoragePathIfPosible(context);
				if (!url.equals("")) {
					file = new File(root, fileName);
					boolean isFileExist = file.exists();
					if (isFileExist) {
						return file;
					} else {
						file = null;
					}
				}
			} catch (Exception e) {
				KPLogger.e(e.getLocalizedMessage());
			}
		}
		return file;
	}
	
	public static File getAssetFile2(Context context, String url) {
		File file = null;
		if (url != null) {
			try {
				String fileName = createAssetFileName2(url);
				File root = SdkDeviceUtils.getInnerStoragePathIfPosible(context);
				if (!url.equals("")) {
					file = new File(root, fileName);
					boolean isFileExist = file.exists();
					if (isFileExist) {
						return file;
					} else {
						file = null;
					}
				}
			} catch (Exception e) {

			}
		}
		return file;
	}

	/**
	 * Tries the candidates in order and stops at the first one accepted, writing it into
	 * newStyleParams under key so a caller that stores newStyleParams keeps the chosen name. A
	 * candidate equal to the previous value is accepted when its file exists and is non-empty.
	 * Otherwise the previous file is deleted and createAssetFile decides. The method returns false
	 * only when no candidate is accepted.
	 */
	public static boolean loadAsset(Context mContext, JSONObject previousStyleParams, JSONObject newStyleParams, String key) throws JSONException{
		boolean success = false;
		ArrayList<String> imageNamesList = generateAssetFileImageList(newStyleParams, key);

		if (!imageNamesList.isEmpty()) {
			for (int i = 0; i < imageNamesList.size(); i++) {
				if (previousStyleParams != null) {
					// optString gives "" for a missing key, and getAssetFile("") returns null, so
					// a missing previous value never matches.
					String mPreviousStyleAsset = previousStyleParams.optString(key);
					File previousStyleAsset = getAssetFile(mContext, mPreviousStyleAsset);
					if (mPreviousStyleAsset != null && mPreviousStyleAsset.equals(imageNamesList.get(i)) && previousStyleAsset != null && previousStyleAsset.exists() && previousStyleAsset.length() != 0) {
						success = true;
					} else {
						if (mPreviousStyleAsset != null && !mPreviousStyleAsset.equals("") && previousStyleAsset != null && previousStyleAsset.exists()) {
							deleteAssetFile(mContext, mPreviousStyleAsset);
						}
						success = createAssetFile(mContext, imageNamesList.get(i));
					}
				} else {
					success = createAssetFile(mContext, imageNamesList.get(i));
				}
				if (success == true) {
					newStyleParams.put(key, imageNamesList.get(i));
					break;
				}
			}
		}
		return success;
	}
	
    /**
     * Only the first matching key is handled. Null input, a parse error or JSON with none of the
     * three keys returns false, and errors are logged.
     */
    public static boolean parseAssets(final Context context, final String jsonAssetsStr) {
		boolean isSuccess = false;
		if (context != null && jsonAssetsStr != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonAssetsStr);

				if (jsonObj.has(GLOBAL_STYLE_PARAMS)) {
					JSONObject globalStyleParams = jsonObj.getJSONObject(GLOBAL_STYLE_PARAMS);
					isSuccess = StyleParser.parseGlobalStyleData(context, globalStyleParams);
				} else if (jsonObj.has(INTERSTITIAL_ASSETS)) { // Interstitial
					JSONObject interstitialStyleParams = jsonObj.getJSONObject(INTERSTITIAL_ASSETS);
					isSuccess = StyleParser.parseInterstitialData(context, interstitialStyleParams);
				} else if (jsonObj.has(BANNER_ASSETS)) { // Banner
					JSONObject bannerStyleParams = jsonObj.getJSONObject(BANNER_ASSETS);
					isSuccess = StyleParser.parseBannerData(context, bannerStyleParams);
				}
			} catch (Exception e) {
				KPLogger.e(TAG, "Error when trying to parse assets: " + e.getMessage());
			}
		}
		return isSuccess;
	}


	public static void parseStyleAsync(Context context, ParserAsyncTask.IOnStyleParseListener listener) {
		(new ParserAsyncTask(context, listener)).execute();
	}

	public static class ParserAsyncTask extends KPAsyncTask<Boolean> {

		private Context mContext;

		private IOnStyleParseListener mStyleParseListener;

		public ParserAsyncTask(Context context, IOnStyleParseListener parseListener) {
			this.mContext = context;
			this.mStyleParseListener = parseListener;
		}

		@Override
		protected Boolean doInBackground() {
			boolean success = false;
			PropertiesObj properties = ServerConfigStorage.getInstance().loadAppProperties();
			if (properties != null) {
				String panelViewStyle = properties.getGlobalPropertiesStyle();
				success = parseAssets(mContext, panelViewStyle);

				String interstitialViewStyle = properties.getInterstitialViewStyle();
				parseAssets(mContext, interstitialViewStyle);

				String bannerViewStyle = properties.getBannerViewStyle();
				parseAssets(mContext, bannerViewStyle);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// A null listener is allowed, in which case the result is discarded.
			if (mStyleParseListener != null) {
				mStyleParseListener.onParseFinished(success);
			}
		}

		public interface IOnStyleParseListener {
			void onParseFinished(boolean success);
		}
	}

}
