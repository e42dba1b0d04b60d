package jp.co.cyreza.smartattack.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 言語ごとの地図スタイル（サーバ設定 mapStyles の1要素）
 * <p>
 * language is a language code such as "ja", or "default" for the entry used when no language
 * matches. Keys the app does not know are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapStyles {

	private String language;

	private Styles mapStyle;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Styles getMapStyle() {
		return mapStyle;
	}

	public void setMapStyle(Styles mapStyle) {
		this.mapStyle = mapStyle;
	}
}
