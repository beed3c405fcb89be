package com.cymevia.general.utils;

public class ConstantDef {

	/**
	 * The SDK's debug switch: database logs and WebView debugging. Off.
	 */
	public static final boolean DGM = false;
}
