/*
 * Lets the user pick a place from a folder tree built from the database for the group id in the
 * intent. Entries with an empty address are folders, and their children are fetched recursively by
 * place id. Picking a leaf returns its name under "key_result_item", and cancel returns
 * RESULT_CANCELED. In both cases the result is set on the parent activity when there is one. Back
 * first walks up the tree and only leaves the screen at the root.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Place;

public class FolderSearchActivity extends Activity {

    private final static String CLIENT_LOG_SCREEN_NAME = "実施場所-フォルダ検索";
	private TreeView<FolderNode> mTreeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Settings.getThemeNoTitle(this));
		super.onCreate(savedInstanceState);

		mTreeView = new TreeView<FolderNode>(this);
		setContentView(mTreeView);

		mTreeView.setOnItemSelectedListener(new TreeView.OnItemSelectedListener<FolderNode>() {
			public void OnItemSelected(FolderNode node) {
				finish(node.getLabel());
			}

			public void OnCancelClicked() {
				if (getParent() == null) {
					setResult(RESULT_CANCELED);
				} else {
					getParent().setResult(RESULT_CANCELED);
				}
				finish();
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			String groupId = intent.getStringExtra("key_group_id");
			// With no group id the tree is left without a node.
			if (groupId != null) {
				SAApplication application = (SAApplication)getApplication();
				DbAdapter adapter = application.getDbAdapter();
				mTreeView.setNode(createNode(groupId, adapter));
			}
		}
	}

	/**
	 * The root has a null label and starts from places with no folder.
	 */
	private FolderNode createNode(String groupId, DbAdapter adapter) {
		FolderNode result = new FolderNode(null, false);
		Cursor cur = adapter.fetchPlaceHasNoFolderByGroupId(groupId);
		append(result, cur, adapter);
		cur.close();
		return result;
	}

	/**
	 * Depth-first walk: each folder row opens its own cursor, which is closed after its subtree is
	 * added. Nesting depth sets the recursion depth and the number of cursors open at once.
	 */
	private void append(FolderNode node, Cursor cur, DbAdapter adapter) {
		Cursor child;
		while (cur.moveToNext()) {
			if (Place.getAddress(cur).equals("")) {
				FolderNode parent = new FolderNode(Place.getName(cur), true);
				node.add(parent);
				child = adapter.fetchPlaceByFolderId(Place.getPlaceId(cur));
				append(parent, child, adapter);
				child.close();
			} else {
				node.add(new FolderNode(Place.getName(cur), false));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				// prev() returning false, as at the root, lets the default back handling finish
				// the activity.
				if (mTreeView.prev()) {
					return true;
				}
				//$FALL-THROUGH$
			default:
				return super.dispatchKeyEvent(event);
			}
		default:
			return super.dispatchKeyEvent(event);
		}
	}

	private void finish(String value) {
		Intent intent = new Intent();
		intent.putExtra("key_result_item", value);
		// When the activity is embedded in a parent activity, the parent's result is the one the
		// caller receives.
		if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * True when the tree is below its root, meaning back would move up a level rather than leave.
	 */
	public boolean isTreeViewPrev() {
		return !mTreeView.isRoot();
	}

	private static class FolderNode extends TreeView.TreeNode {

		private final boolean mIsParent;

		public FolderNode(String label, boolean isParent) {
			super(label);
			this.mIsParent = isParent;
		}

		@Override
		protected boolean isParent() {
			return mIsParent;
		}
	}
}
