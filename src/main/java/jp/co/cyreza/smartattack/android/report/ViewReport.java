/*
 * Contract for one report item's view: setView places its widgets in a layout, init and the load
 * methods fill them from stored and past reports, getReport returns the current values as
 * AbstractReport entries, and destroy releases them.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

public interface ViewReport {

	/**
	 * 初期化処理
	 */
	public void init(final String reportId,
			Task.Status taskStatus, String taskName, ReportItem reportItem)
			throws IOException;

	/**
	 * データを変更したいときなどにデータベースからデータを読み込んでViewにロードする。
	 */
	public void load(List<AbstractReport> reportList);

	/**
	 * データを変更したいときなどにデータベースからデータを読み込んでViewにロードする。
	 * 
	 * @param pastInfo 過去のレポート情報
	 */
	public void load(List<AbstractReport> reportList, ReportPastInfo pastInfo);

	/**
	 * ユーザが入力した値を全て取得する
	 */
	public List<AbstractReport> getReport();

	/**
	 * Viewをレイアウトに追加する。
	 */
	public void setView(ViewGroup layout);

	/**
	 * アクティビティの戻り値を設定する (撮影などのように別アクティビティを呼び出した場合のみ実装) デフォルトはNOP
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void destroy();

	/**
	 * May return null, as ViewReadonly does.
	 */
	public View getTitleView();

	/**
	 * Both implementations shown return false.
	 */
	public boolean isNil();
	
	public void onBackKeyDown(KeyEvent event);

}
