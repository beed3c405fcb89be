package com.cymevia.general.cache;

import com.cymevia.general.utils.KPAsyncTask;

/**
 * A KPAsyncTask with a parameter: executeAsync gets the first of execute's parameters (null when
 * there is none) in the background, postExecute gets its result on the main thread.
 */
public abstract class CustomAsyncExecutor<P, R> extends KPAsyncTask<R> {

	private P mParameter;

	public abstract R executeAsync(P parameter);

	public abstract void postExecute(R result);

	/**
	 * Each call replaces the stored parameter, so a task started twice runs with the latest one.
	 */
	@SafeVarargs
	public final void execute(P... parameters) {
		// Extra parameters are ignored. A null or empty array gives null.
		mParameter = (parameters != null && parameters.length > 0) ? parameters[0] : null;
		execute();
	}

	@Override
	protected R doInBackground() {
		return executeAsync(mParameter);
	}

	@Override
	protected void onPostExecute(R result) {
		postExecute(result);
	}
}
