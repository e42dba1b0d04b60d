/*
 * Read-only access to a task's ids, template reference, deletion flag and dates, with setters for
 * status and the two report flags. getTask returns a full Task.
 */
package jp.co.cyreza.smartattack.android.db;

public interface TaskHeader{
	/** タスクID */
	public String getTaskId();

	/** ステータス */
	public Task.Status getStatus();
	void setStatus(Task.Status s);

	/** 報告書が存在するか */
	public boolean hasReport();
	void setHasReport(boolean b);

	/** 報告書を登録済みか */
	public boolean registeredReport();
	void setRegisteredReport(boolean b);

	public boolean isDeleted();

	/** テンプレートID */
	public String getTemplateId();

	/** テンプレートバージョン */
	public String getTemplateVersion();

	public String getUpdateDate();
	public String getDateSlash();

	public Task getTask();
}
