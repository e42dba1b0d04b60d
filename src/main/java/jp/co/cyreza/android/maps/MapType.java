/*
 * Lists the three map kinds, with checks for each kind and lookup of a constant by its exact name.
 */
package jp.co.cyreza.android.maps;

public enum MapType
{
	GOOGLE,
	MAPBOX,
	WEBVIEW;

	public boolean isGoogleMap()
	{
		return this == GOOGLE;
	}

	public boolean isMapboxMap()
	{
		return this == MAPBOX;
	}

	public boolean isWebView()
	{
		return this == WEBVIEW;
	}

	/**
	 * valueOf throws IllegalArgumentException for any name that is not a constant.
	 */
	public static MapType getInstance(String value)
	{
		return MapType.valueOf(value);
	}
}
