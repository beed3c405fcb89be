package com.cymevia.general.cache;

/**
 * Downloads one page and gives it as a WebViewData of its URL and body.
 */
public class WebViewDataRequest extends BaseDataRequest<WebViewData> {

	public WebViewDataRequest(String url) {
		super(url);
	}

	/**
	 * Takes the body as it is, with no parsing, paired with the requested URL.
	 */
	@Override
	protected WebViewData parseDataResult(String body) {
		return new WebViewData(getUrl(), body);
	}
}
