package com.cymevia.general.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Factory class that provide the WebViews data
 *
 */
public class CacheWebViewFactory {

	/**
	 * Callback for the async methods; only onReady is ever called here.
	 */
	public interface CacheWebViewFactoryCallBack {
		public void onReady(boolean isReady);
		public void onError(String error);
	}

	/**
	 * Guards the cache map, which is a plain HashMap and not thread-safe by itself.
	 */
	private static final Object lock = new Object();

	private static CacheWebViewFactory singleInstance;

	private Map<String, WebViewData> cacheMap;
	private ExecutorService executorService;

	private Map<String, String> playersUrl;

	private CacheWebViewFactory() {
		cacheMap = new HashMap<String, WebViewData>();
		executorService = Executors.newCachedThreadPool();
		playersUrl = new HashMap<String, String>();
	}

	/**
	 * Returns the single instance of this static class
	 *
	 * @return CacheWebViewFactory
	 */
	public static synchronized CacheWebViewFactory getInstance() {
		if (singleInstance == null) {
			singleInstance = new CacheWebViewFactory();
		}
		return singleInstance;
	}

	/**
	 * Blocking method: waits up to one minute for this page's download.
	 *
	 * @param PlayerName
	 * @param PlayerUrl
	 * @return boolean isAddCachedValue - whether the page is now cached
	 */
	public boolean addCache(String PlayerName, String PlayerUrl) {
		if (hasCache(PlayerName)) {
			return true;
		}

		// Scheme check is case-insensitive; any other scheme is silently skipped.
		if (PlayerUrl.toLowerCase().startsWith("https://")
				|| PlayerUrl.toLowerCase().startsWith("http://")) {

			Runnable runnable = new CacheWebViewFactoryRunnable(PlayerName, PlayerUrl);
			try {
				executorService.submit(runnable).get(1, TimeUnit.MINUTES);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return hasCache(PlayerName);
	}

	/**
	 * Non-Blocking method
	 * 
	 * @param PlayerName
	 * @param PlayerUrl
	 * @param playerFactoryCallback
	 */
	public void addCacheAsync(final String PlayerName, final String PlayerUrl,
			final CacheWebViewFactoryCallBack playerFactoryCallback) {
		new CustomAsyncExecutor<Void, Boolean>(){

			@Override
			public Boolean executeAsync(Void parameter) {
				return addCache(PlayerName, PlayerUrl);
			}

			@Override
			public void postExecute(Boolean isReady) {
				if (playerFactoryCallback != null) {
					playerFactoryCallback.onReady(isReady);
				}
			}
		}.execute((Void[]) null);
	}

	/**
	 * @param PlayerName
	 * @return WebViewData - The Method can return null if this
	 *         cache didn't found by the specify PlayerName
	 */
	public WebViewData getCache(String PlayerName) {
		// hasCache is checked outside the lock, so the entry can change before get runs; the value
		// may still be null.
		if (hasCache(PlayerName)) {
			synchronized (lock) {
				if (cacheMap != null
						&& PlayerName != null
						&& !PlayerName.equals("")) {
					return cacheMap.get(PlayerName);
				}
			}
		}
		return null;
	}

	/**
	 * The method check if this player name is in the cache
	 * 
	 * @param PlayerName
	 * @return boolean
	 */
	public boolean hasCache(String PlayerName) {
		// An entry only counts when its content is non-empty, so failed downloads stored as null
		// or empty read as absent.
		synchronized (lock) {
			if (cacheMap != null
					&& PlayerName != null
					&& !PlayerName.equals("")) {
				if (cacheMap.containsKey(PlayerName)) {
					WebViewData webViewData = cacheMap.get(PlayerName);
					if (webViewData != null) {
						return webViewData.hasData();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Blocking method
	 *
	 * @return boolean isStartWellFinished
	 */
	public boolean start() {
		// Entries are fetched in parallel, on a pool of their own, so that the shared pool stays
		// open for later addCache calls.
		ExecutorService startService = Executors.newCachedThreadPool();
		for (Map.Entry<String, String> entry : playersUrl.entrySet()) {
			if (entry.getValue().toLowerCase().startsWith("https://")
					|| entry.getValue().toLowerCase().startsWith("http://")) {
				Runnable worker = new CacheWebViewFactoryRunnable(entry.getKey(), entry.getValue());
				startService.execute(worker);
			}
		}

		// Shutdown is needed before awaitTermination can return true; the wait is capped at one
		// minute.
		startService.shutdown();

		try {
			return startService.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Non-Blocking method
	 * 
	 * @param cacheWebViewFactoryCallBack
	 */
	public void startAsync(final CacheWebViewFactoryCallBack cacheWebViewFactoryCallBack) {
		new CustomAsyncExecutor<Void, Boolean>() {

			@Override
			public Boolean executeAsync(Void parameter) {
				return start();
			}

			@Override
			public void postExecute(Boolean isStartFinishedGood) {
				// No null check, unlike addCacheAsync; a null callback throws here.
				cacheWebViewFactoryCallBack.onReady(isStartFinishedGood);
			}
		}.execute((Void[]) null);
	}

	/**
	 * Downloads one player page and stores the result under its name, even when the download
	 * failed and the result is null.
	 */
	class CacheWebViewFactoryRunnable implements Runnable {

		private String PlayerName;
		private String PlayerUrl;

		public CacheWebViewFactoryRunnable(String PlayerName, String PlayerUrl) {
			this.PlayerName = PlayerName;
			this.PlayerUrl = PlayerUrl;
		}

		@Override
		public void run() {
			WebViewDataRequest webViewDataRequest = new WebViewDataRequest(
					PlayerUrl);

			WebViewData webViewData = webViewDataRequest.executeRequest();

			synchronized (lock) {
				if (cacheMap != null) {
					cacheMap.put(PlayerName, webViewData);
				}
			}
		}
	}
}
