/*
 * Jackson bean for one map style that holds only its URI; MapStyles keeps one per language.
 */
package jp.co.cyreza.smartattack.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 地図スタイル（スタイルURI）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Styles {

	private String uri;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
