/*
 * Each execute call submits doInBackground to a shared cached thread pool and replaces the stored
 * future. The result is posted to the main looper, where onPostExecute runs.
 */
package com.cymevia.general.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a background thread and hands its result to onPostExecute on the main
 * thread.
 */
public abstract class KPAsyncTask<T> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private Future<?> mFuture;

	protected abstract T doInBackground();

	protected abstract void onPostExecute(T result);

	public void execute() {
		mFuture = EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, the exception ends the task inside the future, nothing
				// is posted, and onPostExecute never runs.
				final T result = doInBackground();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}

	public boolean isCancelled() {
		return mFuture != null && mFuture.isCancelled();
	}
}
