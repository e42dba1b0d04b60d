/*
 * Contract for records that turn themselves into ContentValues for database writes.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;

public interface Row {

	public ContentValues getContentValues();

}
