package com.cymevia.general.cache;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds WebViews data
 *
 * Through this class you can extract the following information on the player:
 * - getBaseURL
 * - getWebUrl
 * - getWebViewContent
 *
 */
public class WebViewData {

	private String webUrl;
	private String webViewContent;

	public WebViewData(String webUrl, String webViewContent) {
		this.webUrl = webUrl;
		this.webViewContent = webViewContent;
	}

	/**
	 * Returns the player base url
	 * 
	 * @return string
	 */
	public String getBaseURL() {
		// Returns "" rather than null for a missing, non-http(s) or malformed URL.
		if (isValidURL()) {
			try {
				URL url = new URL(webUrl);
				String baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
				return baseUrl;
			} catch (MalformedURLException e) {
				return "";
			}
		}
		return "";
	}

	/**
	 * Returns this player web url
	 * 
	 * @return string
	 */
	public String getWebUrl() {
		return webUrl;
	}

	/**
	 * Returns the player html content body
	 * 
	 * @return string
	 */
	public String getWebViewContent() {
		return webViewContent;
	}

	/**
	 * Returns true if this object has valid data
	 * 
	 * @return boolean
	 */
	public boolean hasData() {
		// An empty body counts as no data, the same as null.
		return ((webViewContent != null) && !webViewContent.isEmpty());
	}

	/**
	 * Returns true if this web url is a valid url (https or http)
	 * 
	 * @return boolean
	 */
	public boolean isValidURL() {
		// The != "" check compares references, so an empty string built at runtime gets through;
		// startsWith then rejects it anyway.
		return ((this.webUrl != null)
				&& (this.webUrl != "")
				&& (this.webUrl.toLowerCase().startsWith("https://")
				|| this.webUrl.toLowerCase().startsWith("http://")));
	}

	/**
	 * Sets this player web url
	 * 
	 * @param webUrl
	 */
	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	/**
	 * Sets the player html content body
	 * 
	 * @param webViewContent
	 */
	public void setWebViewContent(String webViewContent) {
		this.webViewContent = webViewContent;
	}

}
