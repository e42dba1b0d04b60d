/*
 * Resolves Mapbox settings: the access token comes from stored settings with a string-resource
 * fallback, and a style URI is chosen from a stored JSON list of per-language style sets. The
 * style lookup falls back to the resource default when the JSON is missing or fails to parse. It
 * does the same when the list has no matching or default entry, or that entry has no URI.
 */
package jp.co.cyreza.android.util;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.model.MapStyles;
import jp.co.cyreza.smartattack.android.model.Styles;

public class MapboxUtil {

    private static final String DEFAULT_KEY = "default";

    public static String getAccessToken(Context context) {
        String accessToken = Settings.getMapKey(context);
        // An empty stored key counts as unset.
        if (accessToken != null && !accessToken.isEmpty()) return accessToken;
        return context.getString(R.string.mapbox_default_access_token);
    }

    public static String getDefaultStyleUri(Context context) {
        return getStyleUri(context, DEFAULT_KEY);
    }

    public static String getStyleUri(Context context, String key) {
        List<MapStyles> mapStyles = getMapStyles(context);
        if (mapStyles != null) {
            // Takes the first two characters of the default locale's string form, so "ja_JP" gives
            // "ja" and "en_US" gives "en".
            String language = String.valueOf(Locale.getDefault()).substring(0, 2);
            Styles styles = getLocaleMapStyles(mapStyles, language);
            if (styles != null && styles.getUri() != null) {
                return styles.getUri();
            }
        }

        return context.getString(R.string.mapbox_default_map_style);
    }

    /**
     * The stored JSON is a list of style sets. An exact language match wins; otherwise the last
     * "default" entry is used (as MyLocationMapboxMapView does), and with neither the result is null.
     */
    private static Styles getLocaleMapStyles(List<MapStyles> mapStylesList, String language) {
        Styles defaultMapStyle = null;
        for (MapStyles mapStyles : mapStylesList) {
            Styles mapStyle = mapStyles.getMapStyle();

            if (mapStyles.getLanguage().equals(language)) {
                return mapStyle;
            } else if (mapStyles.getLanguage().equals("default")) {
                defaultMapStyle = mapStyle;
            }
        }
        return defaultMapStyle;
    }

    private static List<MapStyles> getMapStyles(Context context) {
        String jsonString = Settings.getMapStylesJson(context);
        // No stored JSON gives null, which getStyleUri treats like a parse failure.
        if (jsonString == null) return null;

        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(jsonString, new TypeReference<List<MapStyles>>() {});
        } catch (IOException e) {
            // Jackson's parse and mapping errors are IOExceptions, so malformed JSON lands here
            // and yields null.
            return null;
        }
    }
}
