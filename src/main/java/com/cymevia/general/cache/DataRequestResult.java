package com.cymevia.general.cache;

/**
 * Receives the result of BaseDataRequest.executeRequestAsync, null when the request failed.
 */
public interface DataRequestResult<T> {
	/**
	 * Check for null first, since null stands for a failed request.
	 */
	void onResult(T result);
}
