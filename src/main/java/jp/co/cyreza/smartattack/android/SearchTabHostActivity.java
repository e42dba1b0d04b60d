/*
 * Hosts four search tabs, each an activity started by an intent built from this activity's own
 * extras. onCreate returns early, leaving no tabs and mTabHost null, if the group id or selections
 * are missing or the hint is negative. Otherwise each TabInfo copies only the extras it lists.
 * dispatchKeyEvent forwards key events to the folder or area tab while its tree can go up a level,
 * and otherwise Back finishes. Location updates run only between onResume and onPause, and only
 * when fine-location permission is granted.
 */
package jp.co.cyreza.smartattack.android;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TabHost;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import jp.co.cyreza.android.gps.MyLocationClient;

public class SearchTabHostActivity extends TabActivity{

	// ====================
	// 定数
	// ====================
	// タブ
	private static final String TAG_FOLDER = "tag_folder";
	private static final String TAG_AREA = "tag_area";
	private static final String TAG_MAP = "tag_map";
	private static final String TAG_NAME = "tag_name";

	// タブの定義
	private static final TabInfo[] TABS;
	static{
		// The order here is the tab order. The folder tab is selected explicitly afterwards, so
		// reordering does not change the starting tab.
		TABS = new TabInfo[]{
			new TabInfo(FolderSearchActivity.class, TAG_FOLDER, R.string.search_category_folder, "key_group_id"),
			new TabInfo(MapSearchActivity.class, TAG_MAP, R.string.search_category_map, "key_group_id", "key_template_id"),
			new TabInfo(AreaSearchActivity.class,TAG_AREA, R.string.search_category_area, "key_group_id"),
			new TabInfo(NameSearchActivity.class, TAG_NAME, R.string.search_category_name, "key_selections", "key_hint"),
		};
	}

	// ================
	// メンバー変数
	// ================
	private TabHost mTabHost;

	// 正確な位置情報を取得するためのクラス
	private MyLocationClient mLocationClient;

	@Override
	public void onCreate(Bundle savedInstanceState){
		this.setTheme(Settings.getThemeNoTitle(this));
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if(intent == null){
			return;
		}

		String groupId = intent.getStringExtra("key_group_id");
		if(groupId == null){
			return;
		}

		ArrayList<String> selections = intent.getStringArrayListExtra("key_selections");
		if(selections == null){
			return;
		}

		int hint = intent.getIntExtra("key_hint", -1);
		if(hint < 0){
			return;
		}

		// templateId may be null, and is then passed to the map tab as a null extra.
		String templateId = intent.getStringExtra("key_template_id");

		// タブホスト
		mTabHost = getTabHost();

		// タブを生成
		for(TabInfo tab : TABS){
			Intent org = new Intent(this, tab.target);

			// Keys not named in a TabInfo are not passed, e.g. the name tab gets key_selections
			// and key_hint but no group id.
			for(String extra : tab.extras){
				if(extra.equals("key_group_id")){
					org.putExtra(extra, groupId);
				}
				else if(extra.equals("key_selections")){
					org.putStringArrayListExtra(extra, selections);
				}
				else if(extra.equals("key_hint")){
					org.putExtra(extra, hint);
				}
				else if(extra.equals("key_template_id")){
					org.putExtra(extra, templateId);
				}
			}

			tab.addTab(this, mTabHost, org);
		}

		// フォルダタブを開く
		mTabHost.setCurrentTabByTag(TAG_FOLDER);
	}


	/**
	 * 戻るボタンが押された場合の処理
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// ツリービューで前の階層に戻れる場合
		String currentTabTag = mTabHost != null ? mTabHost.getCurrentTabTag() : null;
		// The tag is null when onCreate returned early, so only the Back handling below runs.
		if(currentTabTag != null){
			// The casts depend on the tag-to-class pairing in TABS.
			Activity activity = getCurrentActivity();

			if(currentTabTag.equals(TAG_FOLDER)){
				// フォルダタブ
				FolderSearchActivity folder = (FolderSearchActivity)activity;
				if(folder.isTreeViewPrev()){
					return activity.dispatchKeyEvent(event);
				}
			}
			else if(currentTabTag.equals(TAG_AREA)){
				// 地点名タブ
				AreaSearchActivity area = (AreaSearchActivity)activity;
				if(area.isTreeViewPrev()){
					return activity.dispatchKeyEvent(event);
				}
			}
		}

		// それ以外の場合
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			// 絞り込みを終了する
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}


	/*
	 * 位置情報取得
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(checkPermissions()) {
			// onPause sets the client to null, so a new client is created on each resume while
			// permission is granted.
			if (mLocationClient == null) {
				mLocationClient = new MyLocationClient(this);
			}
			mLocationClient.enable();
		}
	}

	private boolean checkPermissions(){
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onPause() {

		if(mLocationClient != null){
			mLocationClient.disable();
		}
		mLocationClient = null;

		super.onPause();
	}


	private static class TabInfo{
		private final Class<?> target;
		private final int label;
		private final String tag;
		private final String[] extras;
		/**
		 * label is a string resource id resolved when the tab is added. extras lists the intent
		 * keys that onCreate fills for this tab.
		 */
		private TabInfo(Class<?> target, String tag, int label, String... extras){
			this.target = target;
			this.tag = tag;
			this.label = label;
			this.extras = extras;
		}
		private void addTab(Context context, TabHost host, Intent intent){
			host.addTab(host.newTabSpec(tag).setIndicator(context.getString(label)).setContent(intent));
		}
	}
}
