/*
 * Lists Japan's 47 prefectures, each with its Japanese name, preceded by UNKNOWN. A constant's
 * code is its ordinal, so UNKNOWN is 0, HOKKAIDOU is 1 and OKINAWAKEN is 47, and reordering the
 * constants would change every code. Lookups by name or by code return null when nothing matches.
 */
package jp.co.cyreza.smartattack.android;

public enum Prefecture {
	UNKNOWN("不明"),
	HOKKAIDOU("北海道"),	//1 

	AOMORIKEN("青森県"),
	IWATEKEN("岩手県"),
	MIYAGIKEN("宮城県"),
	AKITAKEN("秋田県"),
	YAMAGATAKEN("山形県"),
	HUKUSIMAKEN("福島県"),	//7

	IBARAKIKEN("茨城県"),
	TOTIGIKEN("栃木県"),
	GUNMAKEN("群馬県"),
	SAITAMAKEN("埼玉県"),
	TIBAKEN("千葉県"),
	TOUKYOUTO("東京都"),
	KANAGAWAKEN("神奈川県"),	//14

	NIIGATAKEN("新潟県"),
	TOYAMAKEN("富山県"),
	ISIKAWAKEN("石川県"),
	HUKUIKEN("福井県"),
	YAMANASIKEN("山梨県"),	//19

	NAGANOKEN("長野県"),
	GIHUKEN("岐阜県"),
	SIZUOKAKEN("静岡県"),
	AITIKEN("愛知県"),
	MIEKEN("三重県"),
	SIGAKEN("滋賀県"),	//25

	KYOUTOHU("京都府"),
	OOSAKAHU("大阪府"),
	HYOUGOKEN("兵庫県"),
	NARAKEN ("奈良県"),
	WAKAYAMAKEN("和歌山県"),	//30

	TOTTORIKEN("鳥取県"),
	SIMANEKEN("島根県"),
	OKAYAMAKEN("岡山県"),
	HIROSIMAKEN("広島県"),
	YAMAGUTIKEN("山口県"),	//35

	TOKUSIMAKEN("徳島県"),
	KAGAWAKEN("香川県"),
	EHIMEKEN("愛媛県"),
	KOUTIKEN("高知県"),	//39

	HUKUOKAKEN("福岡県"),
	SAGAKEN("佐賀県"),
	NAGASAKIKEN("長崎県"),
	KUMAMOTOKEN("熊本県"),
	OOITAKEN("大分県"),
	MIYAZAKIKEN("宮崎県"),
	KAGOSIMAKEN("鹿児島県"),
	OKINAWAKEN("沖縄県");

	/**
	 * Cached once, because values() returns a new array on each call.
	 */
	private static final Prefecture[] VALUES = Prefecture.values();
	private final String mName;

	private Prefecture(String name) {
		mName = name;
	}

	/** @return コード値 */
	public int getCode() {
		return this.ordinal();
	}

	/** @return 都道府県名 */
	public String getName() {
		return mName;
	}

	/** 都道府県名で都道府県を取得
	 * @param name 都道府県名
	 * @return 指定の都道府県
	 */
	public static Prefecture getPrefectureByName(String name) {
		// This is a linear scan. A null or unknown name returns null, not UNKNOWN, while "不明"
		// returns UNKNOWN.
		for (Prefecture pref : VALUES) {
			if (pref.getName().equals(name)) {
				return pref;
			}
		}
		return null;
	}

	/** コードで都道府県を取得
	 * @param code コード
	 * @return 指定の都道府県
	 */
	public static Prefecture getPrefectureByCode(int code) {
		// The bounds match the 48 constants. For example, 13 gives TOUKYOUTO, and -1 or 48 gives
		// null.
		if (0 <= code && code <= 47) {
			return VALUES[code];
		}
		return null;
	}

	@Override
	public String toString() {
		return mName;
	}
}
