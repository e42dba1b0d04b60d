/*
 * A Form stored in the temporary_forms table. It adds only lookups against that table and reads
 * rows through Form.retrieve.
 */
package jp.co.cyreza.smartattack.android.db;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public class TemporaryForm extends Form {
	public static final String TABLE_NAME = "temporary_forms";

	public TemporaryForm(String formId, String reportId, String templateId,
			String templateVersion, String title, long createDate, String from,
			String to, Task.Status status, String statusText, boolean authority, boolean pastReference) {
		super(formId, reportId, templateId, templateVersion, title, createDate,
				from, to, status, statusText, authority, pastReference);
	}

	/**
	 * Looks up by row id and returns the first match, or null if there is none. The declared
	 * result is a Form, built by Form.retrieve.
	 */
	public static Form fetch(SQLiteDatabase db, long formId) {
		Form form = null;
		Cursor cursor = Table.TEMPORARY_FORMS.fetch(db, formId);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				form = Form.retrieve(cursor);
			}
			cursor.close();
		}

		return form;
	}

	public static long getRowId(SQLiteDatabase db, String reportId) {
		// String.valueOf turns a null reportId into the text "null", and single quotes are doubled
		// so the literal stays intact.
		Cursor cursor = Table.TEMPORARY_FORMS.fetch(db, Form.Column.KEY_REPORT_ID.getName() + "='" + String.valueOf(reportId).replace("'", "''") + "'");
		return Table.getRowIdAndClose(cursor);
	}
}
