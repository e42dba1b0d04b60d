/*
 * Pairs each status with a string resource id. getMessage resolves that id through the given
 * Context each time it is called, and isOK treats only OK as success.
 */
package jp.co.cyreza.smartattack.android;

import android.content.Context;

public enum SAStatus implements StatusCode{

	OK				(R.string.status_ok				),
	COMPANY_ID		(R.string.status_ng_company_id	),
	GPS_NOT_READY	(R.string.status_ng_gps_not_ready),
	NO_SPACE_WARN	(R.string.msg_no_space_warn		),
	NO_SPACE_ERROR	(R.string.msg_no_space_error	),
	TASK_IS_DELETED	(R.string.status_ng_task_is_deleted	),	// 無効になった
	TASK_IS_NOT_EDITABLE(R.string.status_ng_task_is_not_editable	),	// 編集できなくなった
	PDF_NOT_FOUND	(R.string.msg_pdf_not_found),

	ERROR			(R.string.status_ng_other		);

	private final int mId;

	private SAStatus(int id){
		mId = id; 
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public String getMessage(Context context) {
		// Context.getString throws Resources.NotFoundException if the id is not in the app's
		// resources.
		return context.getString(mId);
	}

	@Override
	public boolean isOK() { return this == OK; }
}
