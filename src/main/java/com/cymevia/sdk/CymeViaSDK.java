/*
 * Starts the SDK. initialize sets up the database, the API manager and the measurement service as
 * static state, stores the publisher id, and then asks the server for the app's properties. On an
 * answer with data, the properties are stored and their strings and styles are parsed. Only when
 * style parsing finishes does the SDK count as initialised, post INIT_SDK on the event bus and
 * tell the listener. Ads read the shared API manager and measurement service through the getters,
 * so both are null until initialize has run.
 */
package com.cymevia.sdk;

import android.app.Activity;
import android.content.Context;

import com.cymevia.general.EventMessage;
import com.cymevia.general.assets_handling.AssetUtil;
import com.cymevia.general.assets_handling.StringAssetsUtils;
import com.cymevia.general.database.DatabaseManager;
import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.utils.PropertiesObj;
import com.cymevia.general.utils.SharedPreferencesUtils;
import com.cymevia.general.utils.Utils;
import com.cymevia.sdk.omid.OMService;
import com.cymevia.sdk.server.APIManager;
import com.cymevia.sdk.server.APIResultCallback;
import com.cymevia.sdk.server.CymeViaAPIConfiguration;
import com.cymevia.sdk.server.ResultData;

import org.greenrobot.eventbus.EventBus;

/**
 * The SDK's start: initialize with the publisher's id and token before any ad.
 */
public class CymeViaSDK {

	public static final String SDK_VERSION = "1.0.0";
	private static final String PUBLISHER_ID_KEY = "PUBLISHER_ID";

	private static APIManager sAPIManager;
	private static OMService sOMService;
	/**
	 * Volatile so that the write in the style-parsing callback is seen by any thread that calls
	 * isInitialised; nothing here sets it back to false.
	 */
	private static volatile boolean sIsInitialised;

	public interface OnInitListener {
		void onInitSuccess();

		void onInitError(KPError error);
	}

	/**
	 * Sends the init request; on success stores the app properties, the dialog strings and the
	 * styles, then posts INIT_SDK and tells the listener.
	 */
	public static void initialize(Activity activity, String publisherId, String token, final OnInitListener listener) {
		// The managers built below get the application context rather than the activity that was
		// passed in.
		final Context context = activity.getApplicationContext();
		DatabaseManager.initInstance(context);
		sAPIManager = new APIManager(context, new CymeViaAPIConfiguration(publisherId, token), publisherId, token);
		sOMService = new OMService();
		SharedPreferencesUtils.saveStringValue(context, PUBLISHER_ID_KEY, publisherId);
		Utils.preInitiate(activity);

		sAPIManager.initSDK(new APIResultCallback<PropertiesObj>() {
			@Override
			public void onServerResult(ResultData<?> result) {
				PropertiesObj properties = (PropertiesObj) result.getData();
				// An answer with no data counts as a refusal: the listener gets the response code
				// and the server's error code, and nothing is stored or parsed.
				if (properties == null) {
					listener.onInitError(new KPError(result.getResponseCode(),
							"SDK init refused: " + result.getResponseStatus().getErrorCode()));
					return;
				}
				ServerConfigStorage.getInstance().insertAppProperties(properties);
				StringAssetsUtils.parseStrings(context, "{\"data\":" + properties.getData() + "}");
				AssetUtil.parseStyleAsync(context, success -> {
					sIsInitialised = true;
					EventBus.getDefault().post(new EventMessage(EventMessage.MessageType.INIT_SDK));
					listener.onInitSuccess();
				});
			}

			@Override
			public void onFailed(int responseCode) {
				listener.onInitError(new KPError(responseCode, "SDK init failed"));
			}
		});
	}

	public static boolean isInitialised() {
		return sIsInitialised;
	}

	public static String getSDKVersion() {
		return SDK_VERSION;
	}

	public static APIManager getAPIManager() {
		return sAPIManager;
	}

	public static OMService getOMService() {
		return sOMService;
	}
}
