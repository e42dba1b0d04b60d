/*
 * Names where the voice database lives; null or any non-EXT string yields LOCAL.
 */
package jp.co.cyreza.smartattack.android.db;

public enum DbLocation {
	LOCAL ,
	EXT ;
	
	
	public static DbLocation getInstance(String arg) {
		if(EXT.name().equals(arg)) return EXT ;
		return LOCAL ;
	}
}
