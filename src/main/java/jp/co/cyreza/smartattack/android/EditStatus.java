/*
 * Edit state whose numeric code is its ordinal, so reordering constants changes codes.
 * Out-of-range codes map to null.
 */
package jp.co.cyreza.smartattack.android;

public enum EditStatus {

	EDITED,

	UNEDITED,

	EDITING;

	public int getCode() {
		return ordinal();
	}

	private static final EditStatus[] VALUES = values();

	/** コードに対応するEditStatusを返す。範囲外の場合はnull */
	public static EditStatus getEditStatus(int code) {
		if ((0 > code) || (code >= VALUES.length)) {
			return null;
		}
		return VALUES[code];
	}
}
