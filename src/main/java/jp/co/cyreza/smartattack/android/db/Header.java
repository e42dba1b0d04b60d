/*
 * Immutable holder that pairs a task's ID with its name; both are set once in the constructor and
 * only read afterwards.
 */
package jp.co.cyreza.smartattack.android.db;

/**
 * タスクIDとタスク名の組（未報告タスクの一覧用）
 */
public class Header {

	private final String mTaskId;
	private final String mTaskName;

	public Header(final String taskId, final String taskName) {
		mTaskId = taskId;
		mTaskName = taskName;
	}

	public String getTaskId() {
		return mTaskId;
	}

	public String getTaskName() {
		return mTaskName;
	}
}
