/*
 * Supplies date-format pattern strings chosen by the user's date-format setting and, for the
 * default setting, by the device locale. On the first lookup the R.xml.date_format resource is
 * parsed into a static map from each dateFormat element's key attribute to its four patterns.
 * Later lookups reuse that map for the life of the process. stringDateFormat turns the setting
 * into a key, fetches that entry and returns the pattern for the requested length, or null when
 * nothing matches.
 */
package jp.co.cyreza.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.Settings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SADateFormatUtil {
    /**
     * The four pattern lengths, each read from one child element of a dateFormat entry.
     */
    public enum DateFormatPattern {
        SHORT_FORMAT,
        MIDDLE_FORMAT,
        FULL_FORMAT,
        VERY_SHORT_FORMAT
    }

    /**
     * Holds the pattern strings of one dateFormat element; a field stays null when its child
     * element is absent.
     */
    private static class SADateFormat {
        private String shorFormat;
        private String middleFormat;
        private String fullFormat;
        private String veryShortFormat;

    }

    /**
     * Built lazily and never rebuilt, so a parse that fails part way leaves only the entries read
     * before the error.
     */
    private static Map<String, SADateFormat> mDateFormatMap;

    public static String stringDateFormat(Context context, DateFormatPattern pattern) {
        SADateFormat format = dateFormat(context);
        // Null when the setting yields no key or the parsed XML has no entry for that key.
        if (format == null) {
            return null;
        }
        String dateFormatPattern = null;
        switch(pattern) {
            case SHORT_FORMAT:
                dateFormatPattern = format.shorFormat;
                break;
            case MIDDLE_FORMAT:
                dateFormatPattern = format.middleFormat;
                break;
            case FULL_FORMAT:
                dateFormatPattern = format.fullFormat;
                break;
            case VERY_SHORT_FORMAT:
                dateFormatPattern = format.veryShortFormat;
            default:
                break;
        }
        return dateFormatPattern;
    }

    public static Locale getCurrentDateFormatLocale(Context context) {
        Locale locale = Locale.getDefault();
        int dateFormatPatternIndex = Settings.getDateFormat(context);

        // Settings 1 and 2 are the ones mapped to the MDY and DMY keys, and they are paired with
        // English. Setting 0 and any other value keep the device default locale.
        if (dateFormatPatternIndex == 1 || dateFormatPatternIndex == 2) {
            locale = Locale.ENGLISH;
        }
        return locale;
    }

    private static SADateFormat dateFormat(Context context) {
        String dateFormatPatternKey = dateFormatPatternKey(context);

        // The map is filled on the first call and then reused, so a changed setting changes only
        // the key, not the parsed data.
        if (mDateFormatMap == null) {
            createDateFormatMap(context);
        }
        SADateFormat dateFormat = mDateFormatMap.get(dateFormatPatternKey);
        return dateFormat;
    }

    private static void createDateFormatMap(Context context) {
        Resources res = context.getResources();
        XmlResourceParser xmlResourceParser = res.getXml(R.xml.date_format);
        // The map is assigned before parsing starts, so it is non-null even if parsing throws, and
        // it will not be built again.
        mDateFormatMap = new HashMap<>();

        try {
            int eventType = xmlResourceParser.getEventType();
            SADateFormat currentDateFormat = null;
            String currentKey = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is read for every event but used only for start and end tags, where the
                // parser gives a name.
                String name = xmlResourceParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("dateFormat")) {
                            // An entry object is created only when the element carries a key
                            // attribute. Without one, its children are skipped and its end tag
                            // stores null under a null key.
                            for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                                String attrName = xmlResourceParser.getAttributeName(i);
                                if (attrName.equals("key")) {
                                    currentKey = xmlResourceParser.getAttributeValue(i);
                                    currentDateFormat = new SADateFormat();
                                    break;
                                }

                            }
                        } else if (name.equals("shortFormat")) {
                            if (currentDateFormat != null) {
                                // nextText reads the element's text and leaves the parser on that
                                // element's end tag, so the following next() moves past it.
                                currentDateFormat.shorFormat = xmlResourceParser.nextText();
                            }
                        } else if (name.equals("middleFormat")) {
                            if (currentDateFormat != null) {
                                currentDateFormat.middleFormat = xmlResourceParser.nextText();
                            }
                        } else if (name.equals("fullFormat")) {
                            if (currentDateFormat != null) {
                                currentDateFormat.fullFormat = xmlResourceParser.nextText();
                            }
                        } else if (name.equals("veryShortFormat")) {
                            if (currentDateFormat != null) {
                                currentDateFormat.veryShortFormat = xmlResourceParser.nextText();
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("dateFormat")) {
                            // An entry is stored only when its closing tag is reached; a later
                            // entry with the same key replaces an earlier one.
                            mDateFormatMap.put(currentKey, currentDateFormat);
                            currentKey = null;
                            currentDateFormat = null;
                        }
                        break;
                }
                eventType = xmlResourceParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xmlResourceParser.close();
        }
    }

    private static String dateFormatPatternKey(Context context) {
        int dateFormatPatternIndex = Settings.getDateFormat(context);
        String dateFormatPatternKey = null;

        // Setting 0 picks between the two year-first sets by device locale. ja_JP and plain ja
        // give YMD_jp; en_US, for example, gives YMD_en.
        switch(dateFormatPatternIndex) {
            case 0:
            {
                Locale locale = Locale.getDefault();
                if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
                    dateFormatPatternKey = "YMD_jp";
                }
                else {
                    dateFormatPatternKey = "YMD_en";
                }
                break;
            }
            case 1:
            {
                dateFormatPatternKey = "MDY";
                break;
            }
            case 2:
            {
                dateFormatPatternKey = "DMY";
                break;
            }
            // Any other setting leaves the key null, so the lookup finds only an entry stored
            // under a null key, if one exists.
            default:
                break;
        }
        return dateFormatPatternKey;
    }
}
