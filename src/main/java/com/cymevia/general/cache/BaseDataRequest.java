/*
 * Fetches a URL with an HTTP GET and turns the response body into a typed result. executeRequest
 * builds a query string from the stored ContentValues and reads the body as a string when the
 * server answers 200. It then passes that string to the subclass's parseDataResult; any failure
 * yields null without calling the parser. executeRequestAsync runs the same path through
 * CustomAsyncExecutor and hands the result to a callback, and subclasses can replace the URL and
 * parameters through the protected setters before executing.
 */
package com.cymevia.general.cache;

import android.content.ContentValues;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

public abstract class BaseDataRequest<T> {

	/**
	 * Read chunk size of 4 KiB; the stream is drained in pieces of at most this many bytes.
	 */
	private final static int IO_BUFFER_SIZE	= 4 * 1024;

	private ContentValues mContentValues;
	private String mUrl;

	public BaseDataRequest(String url) {
		this.mUrl = url;
		this.mContentValues = null;
	}

	public BaseDataRequest(String url, ContentValues pairs) {
		this.mUrl = url;
		this.mContentValues = pairs;
	}

	/**
	 * Reads all data from a stream, and returns the String representation of it
	 *
	 * @param is - stream to read the data from.
	 * @return - String representation of input stream data.
	 */
	private String readStream(BufferedInputStream is) {

		byte[] b = null;
		int readBytes	= 0;
		String rv;
		ByteArrayOutputStream bos = null;

		try {
			b = new byte[IO_BUFFER_SIZE];
			// Initial capacity is the byte count the stream reports as readable without blocking;
			// the buffer grows past it as needed.
			bos = new ByteArrayOutputStream(is.available());

			readBytes = is.read(b);

			// read returns -1 at end of stream, which ends the loop.
			while (readBytes > 0) {
				bos.write(b, 0, readBytes);
				readBytes = is.read(b);
			}

			// Bytes are decoded with the platform default charset.
			rv = bos.toString();
		} catch (IOException e) {
			// A read failure discards any partial data and returns null.
			rv = null;
		} finally {
			try {
				if (is != null) is.close();
				if (bos != null) bos.close();
			} catch (IOException e) { }
		}

		return rv;
	}

	protected abstract T parseDataResult(String o);

	protected T executePrivate() {
		String data	= makeGetConnection(mUrl, mContentValues);

		// A null body (network error or non-200 status) skips parsing and returns null.
		return (data != null) ? parseDataResult(data) : null;
	}

	public T executeRequest() {
		return executePrivate();
	}

	public void executeRequestAsync(final DataRequestResult<T> result) {
		new CustomAsyncExecutor<Void, T>() {

			@Override
			public T executeAsync(Void params) {
				return executeRequest();
			}

			@Override
			public void postExecute(T res) {
				// A null callback still runs the request; only the delivery of the result is
				// skipped.
				if (result != null) {
					result.onResult(res);
				}
			}
		}.execute((Void[]) null);
	}

	protected String getUrl() {
		return this.mUrl;
	}

	/**
	 * Method serves for retrieving the response obtained from server
	 *
	 * @param url               - server url
	 * @return String           - response body, or null on failure
	 */
	protected String makeGetConnection(String url, ContentValues parametersPairs) {
		URL url2Open	= null;
		HttpURLConnection httpURLConnection = null;
		StringBuilder urlWithParams	= new StringBuilder(url);
		Iterator<String> i	= null;
		String rv = null;

		// Adding all params (name and value) to URL.
		if (parametersPairs != null && parametersPairs.size() > 0) {
			urlWithParams.append("?");

			i = parametersPairs.keySet().iterator();
			if (i.hasNext()) {
				String key = i.next();

				urlWithParams.append(key);
				urlWithParams.append("=");
				urlWithParams.append(Uri.encode(parametersPairs.getAsString(key)));
			}

			while (i.hasNext()) {
				String key = i.next();

				urlWithParams.append("&");
				urlWithParams.append(key);
				urlWithParams.append("=");
				urlWithParams.append(Uri.encode(parametersPairs.getAsString(key)));
			}
		}

		try {
			url2Open = new URL(urlWithParams.toString());
			// Open a HTTP connection to the URL
			httpURLConnection = (HttpURLConnection) url2Open.openConnection();

			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("Content-length", "0");
			httpURLConnection.setChunkedStreamingMode(0);

			httpURLConnection.setUseCaches(false);
			httpURLConnection.setAllowUserInteraction(false);

			// Connect and read each time out after 10 seconds, raising an IOException that the
			// catch below absorbs.
			httpURLConnection.setConnectTimeout(10000);
			httpURLConnection.setReadTimeout(10000);

			httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			httpURLConnection.connect();

			int responseCode = httpURLConnection.getResponseCode();

			// Any other status leaves rv null, so callers see an HTTP error the same way as a
			// network failure.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Read the response body
				rv = readStream(new BufferedInputStream(httpURLConnection.getInputStream()));
			}

		} catch (IOException e) {
			// Error occurred during connection opening...
		} finally {
			// Runs on every path, including after a failed connect or read.
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}

		return rv;
	}

	protected void setContentValues(ContentValues params) {
		this.mContentValues	= params;
	}

	protected void setUrl(String surl) {
		this.mUrl	= surl;
	}

}
