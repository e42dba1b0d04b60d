/*
 * Shows the places of one group as a two-level tree of prefectures and place names, and returns
 * the chosen label to the caller. onCreate reads the group id from the intent and loads that
 * group's places from the database. It collects each place's prefecture once, sorts them by code
 * and builds the tree. The selection listener reports the picked label as RESULT_OK, or
 * RESULT_CANCELED on cancel. The back key first moves the tree up a level, and only at the top
 * falls through to the default handling.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.smartattack.android.PrefectureManager.Prefecture;
import jp.co.cyreza.smartattack.android.TreeView.OnItemSelectedListener;
import jp.co.cyreza.smartattack.android.TreeView.TreeNode;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Place;

public class AreaSearchActivity extends Activity {

	private static final String CLIENT_LOG_SCREEN_NAME = "実施場所-都道府県検索";

	private TreeView<TreeNode> mTreeView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Settings.getThemeNoTitle(this));
		super.onCreate(savedInstanceState);
		mTreeView = new TreeView<TreeNode>(this);
		setContentView(mTreeView);

		mTreeView.setOnItemSelectedListener(new OnItemSelectedListener<TreeNode>() {

			@Override
			public void OnItemSelected(TreeNode node) {
				finish(node.getLabel());
			}

			@Override
			public void OnCancelClicked() {
				// When this activity is embedded in a parent activity, the result is set on the
				// parent; otherwise it is set on this activity.
				if(getParent() == null) {
					setResult(RESULT_CANCELED);
				}else{
					getParent().setResult(RESULT_CANCELED);
				}
				finish();
			}
		});

		Intent intent = getIntent();
		// Without an intent or a group id the tree stays empty, but the listeners above are
		// already in place.
		if(intent == null) {return;}
		String groupId = intent.getStringExtra("key_group_id");
		if(groupId == null) {return;}
		DbAdapter db = ((SAApplication)getApplication()).getDbAdapter();
		Cursor cursor = db.fetchPlaceByGroupId(groupId);
		if(cursor != null) {
			List<Place> places = new ArrayList<Place>();
			List<Prefecture> prefectures = new ArrayList<Prefecture>();

			while(cursor.moveToNext()) {
				Place place = Place.retrieve(cursor);
				places.add(place);
				Prefecture pref = PrefectureManager.getPrefectureByCode(this, place.getPrefCode());
				// A prefecture is listed once however many places share it. A place whose code
				// maps to no prefecture stays in places but never appears, because listToNode only
				// attaches places under listed prefectures.
				if(pref != null && !prefectures.contains(pref)) {
					prefectures.add(pref);
				}
			}
			cursor.close();

			Collections.sort(prefectures, new PrefComparator());
			// コード0の都道府県は末尾に回す
			if(!prefectures.isEmpty() && prefectures.get(0).getCode() == 0) {
				prefectures.add(prefectures.remove(0));
			}

			mTreeView.setNode(listToNode(prefectures, places));

		}
	}

	private static class PrefComparator implements Comparator<Prefecture> {
		@Override
		public int compare(Prefecture pref0, Prefecture pref1) {
			// Subtracting the codes sorts them in ascending order; for example, comparing 13 with
			// 27 gives -14, so 13 comes first.
			return pref0.getCode() - pref1.getCode();
		}
	}

	/**
	 * Builds an unlabeled root whose children are prefecture nodes in list order, each holding
	 * leaf nodes for its places in cursor order. Every place is scanned once for every prefecture.
	 */
	private TreeNode listToNode(List<Prefecture> prefectures, List<Place> places) {
		TreeNode parent = new TreeNode(null);

		for(Prefecture prefecture : prefectures) {
			TreeNode node = new TreeNode(prefecture.getName());

			for(Place place : places) {
				if(place.getPrefCode() == prefecture.getCode()) {
					node.add(new TreeNode(place.getPlaceName()));
				}
			}

			parent.add(node);
		}

		return parent;
	}

	@Override
	protected void onResume() {
		super.onResume();

		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Consumes the key-down only when the tree could step back; at the root the default
			// back handling runs.
			if(mTreeView.prev()) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Sends the selected label back as the "key_result_item" extra.
	 */
	private void finish(String label) {
		Intent intent = new Intent();
		intent.putExtra("key_result_item", label);

		if(getParent() == null) {
			setResult(RESULT_OK, intent);
		}else{
			getParent().setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * ツリーが前の階層へ戻れるか（ルートでないか）を返す
	 * @return ツリーがルート以外の階層にあるか
	 */
	public boolean isTreeViewPrev() {
		return !mTreeView.isRoot();
	}

}
