/*
 * Contract for a report item's optional metadata: getValues exposes it as a map keyed by the
 * strings held in Key, and isChanged reports whether it has been modified.
 */
package jp.co.cyreza.smartattack.android.report;

import java.util.Map;

public interface OptionValues {
    /** オプションキー */
    enum Key {
        /** 時刻 */
        TIME("recordedTime"),
        /** 緯度 */
        LATITUDE("latitude"),
        /** 経度 */
        LONGITUDE("longitude"),
        /** 位置精度 */
        ACCURACY("horizontalAccuracy"),
        /** コメント */
        COMMENT("comment"),
        /** 時間の長さ */
        LENGTH("length"),
        /** フォーマット */
        FORMAT("format"),
        /** 方向 */
        DIRECTION("direction"),
        /** 住所 */
        ADDRESS("address"),
        /** メーター値 */
        METER_VALUE("meterValue"),
        /** API経由で取得したメーター値 */
        API_METER_VALUE("apiMeterValue"),
        /** HakaruAPI取得時に返ってきたエラーコード */
        HAKARU_API_ERROR_CODE("hakaruApiErrorCode");

        /**
         * values() returns a new array on each call; VALUES holds a single array built when the
         * class loads.
         */
        public static final Key[] VALUES = Key.values();

        private final String mKey;

        private Key(String key) {
            mKey = key;
        }

        /**
         * Returns the string used as the map key in getValues; for example, METER_VALUE gives
         * "meterValue", which ReportCamera looks up.
         */
        public String getKey() {
            return mKey;
        }
    }

    /**
     * オプション情報を取得。
     *
     * @return オプション情報
     */
    Map<String, String> getValues();

    /**
     * 値に変更があるかを返却。
     *
     * @return 変更あり:true, 変更なし:false
     */
    boolean isChanged();
}
