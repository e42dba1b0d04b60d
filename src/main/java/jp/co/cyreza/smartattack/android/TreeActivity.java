/*
 * Shows a hierarchical choice list for one template item, read from the database, and returns the
 * picked choice to the caller. onCreate reads the template id, version, item id and title from the
 * Intent. It builds a TreeChoiceNode tree from the cursor through getTreeChoices and append, then
 * hands that tree to TreeView. Picking a leaf returns RESULT_OK with the comma-joined id path and
 * the " > "-joined label path; cancel, or back at the root, returns RESULT_CANCELED. Choice images
 * not yet stored are collected into mImageIds during the build and fetched afterwards on a worker
 * thread, and the tree is then rebuilt so their thumbnails appear.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Picture;
import jp.co.cyreza.smartattack.android.db.TreeChoice;

/**
 * ツリー選択可能な連想配列の選択UI
 */
public class TreeActivity extends Activity {
    /**
     * Created on the main thread, so runnables the download thread posts to it run on the UI
     * thread, where views may be touched.
     */
    private final Handler mHandler = new Handler();

    /** 画面破棄済みフラグ */
    private boolean mDestroyed;

    /** 画像id */
    private List<String> mImageIds;
    /** テンプレートId */
    private String mTemplateId;
    /** テンプレートバージョン */
    private String mTemplateVersion;
    /** アイテムId */
    private String mItemId;
    /** サムネイル画像のサイズ */
    private int mThumbnailSize;
    /** 画面ビュー */
    private TreeView<TreeChoiceNode> mTreeView;

    /** データベースアダプタ */
    private DbAdapter mDbAdapter;

    /** Key:TemplateId、Id:Intentに格納するテンプレートId */
    public static final String KEY_TEMPLATE_ID = "key_template_id";
    /** Key:TemplatVersion、Id:Intentに格納するテンプレートバージョン */
    public static final String KEY_TEMPLATE_VERSION = "key_template_version";
    /** Key:ItemName、Id:Intentに格納する項目名 */
    public static final String KEY_ITEM_NAME = "key_item_name";
    /** Key:ItemId、Id:Intentに格納する項目Id */
    public static final String KEY_ITEM_ID = "key_item_id";
    /** Key:DbValue、Id:Intentに返却するDB用の値 */
    public static final String KEY_DB_VALUE = "key_db_value";
    /** Key:DisplayValue、Id:Intentに返却する表示用の値 */
    public static final String KEY_DISPLAY_VALUE = "key_display_value";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it takes effect for the window being
        // created.
        setTheme(Settings.getThemeNoTitle(this));
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mTreeView = new TreeView<TreeChoiceNode>(this);
        setContentView(mTreeView);
        mDbAdapter = ((SAApplication) getApplication()).getDbAdapter();
        mImageIds = new ArrayList<String>();

        final Intent intent = getIntent();
        if (intent != null) {
            mTreeView.setTitle(intent.getStringExtra(KEY_ITEM_NAME));
            // Thumbnails are scaled to a square of this many pixels in createTreeChoiceNode; the
            // value is only set when an Intent is present.
            mThumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_dropdown_image_size);
            mTemplateId = intent.getStringExtra(KEY_TEMPLATE_ID);
            mTemplateVersion = intent.getStringExtra(KEY_TEMPLATE_VERSION);
            mItemId = intent.getStringExtra(KEY_ITEM_ID);
        }
        // The tree is built before the image check below, because building is what fills mImageIds
        // with the ids of pictures not stored yet.
        mTreeView.setNode(getTreeChoices(getResources(), mTemplateId, mTemplateVersion, mItemId));

        // Only leaves reach OnItemSelected, because TreeView opens parent rows as a new level
        // instead of reporting them.
        mTreeView.setOnItemSelectedListener(new TreeView.OnItemSelectedListener<TreeChoiceNode>() {
            @Override
            public void OnItemSelected(final TreeChoiceNode node) {
                final Intent intent = new Intent();
                // The "not selected" entry has an empty id, so its value is "" and an empty
                // display string is returned instead of its label. Any other leaf returns, for
                // example, "0001,0002" with "A > B".
                if (node.getValue().length() == 0) {
                    intent.putExtra(KEY_DB_VALUE, node.getValue());
                    intent.putExtra(KEY_DISPLAY_VALUE, "");
                } else {
                    intent.putExtra(KEY_DB_VALUE, node.getValue());
                    intent.putExtra(KEY_DISPLAY_VALUE, node.getDisplay());
                }
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void OnCancelClicked() {
                canceled();
            }
        });

        // The download runs only when at least one choice image was missing from the database
        // during the build.
        if (!mImageIds.isEmpty()) {
            updateImage(mImageIds);
        }
    }

    /**
     * 抽出した画像をダウンロードする
     *
     * @param imageIds 画像id
     */
    private void updateImage(final List<String> imageIds) {
        // The spinner is passed to updateImageData together with the handler, and it is dismissed
        // on the UI thread once the status is known.
        final ProgressDialog progress = SAUtils.createSpinnerProgress(this, R.string.progress_update, false);
        progress.show();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs off the UI thread, and the returned status decides below whether to
                // rebuild the tree or show an alert.
                final StatusCode status = mDbAdapter.updateImageData(imageIds, mHandler, progress);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been destroyed during the download; views and
                        // dialogs are then left alone.
                        if (mDestroyed) {
                            return;
                        }
                        if (status.isOK()) {
                            // Rebuilding reads the pictures again so the newly stored images show
                            // as thumbnails; setNode also resets navigation to the root list.
                            mTreeView.setNode(getTreeChoices(getResources(), mTemplateId, mTemplateVersion, mItemId));
                        } else {
                            progress.dismiss();
                            SAUtils.showAlert(TreeActivity.this, R.string.dialog_title_image_update, status);
                        }
                        progress.dismiss();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * 連想配列を抽出する
     *
     * @param res リソース
     * @param templateId テンプレートID
     * @param version テンプレートバージョン
     * @param itemId 項目ID
     * @return 連想配列
     */
    private TreeChoiceNode getTreeChoices(final Resources res, final String templateId, final String version,
                                   final String itemId) {
        mDbAdapter = ((SAApplication) getApplication()).getDbAdapter();
        final Cursor cursor = mDbAdapter.fetchTreeChoice(templateId, version, itemId);
        // The root has a null id and label, so its value and display stay null and its direct
        // children get no prefix.
        final TreeChoiceNode topNode = new TreeChoiceNode(null, null);
        // The first entry is "not selected" with an empty id, which lets the user clear the value.
        topNode.add(new TreeChoiceNode("", res.getString(R.string.not_selected)));
        if (cursor != null) {
            // Rows are read from depth 1 under the root, with no previously added node yet.
            append(cursor, 1, topNode, null);
            cursor.close();
        }
        return topNode;
    }

    /**
     * ノードを構築する（再帰処理）
     *
     * @param cursor カーソル
     * @param currentLevel 現在のレベル
     * @param currentNode 現在のアイテム
     * @param prevNode 前回登録ノード
     */
    private void append(final Cursor cursor, final int currentLevel, final TreeView.TreeNode currentNode,
                        final TreeView.TreeNode prevNode) {
        // Holds the node added most recently at this level; any deeper row that follows becomes
        // its child.
        TreeView.TreeNode tmpPrevNode = prevNode;
        while (cursor.moveToNext()) {
            final int level = TreeChoice.getDepth(cursor);
            // Rows must come in depth-first order with their depth. For example, depths 1(A),
            // 2(B), 2(C), 1(D) are read at level 1 as follows. A joins the root. B is deeper, so
            // it joins A, and the recursion at level 2 with A as current adds C to A. D is
            // shallower, so the recursion steps back and returns, and the outer loop re-reads D
            // and adds it to the root.
            if (level == currentLevel) {
                final TreeChoiceNode node = createTreeChoiceNode(cursor);
                currentNode.add(node);
                tmpPrevNode = node;
            } else if (level > currentLevel) {
                // 下位階層は前回登録ノードの子として追加する
                final TreeChoiceNode node = createTreeChoiceNode(cursor);
                // The node is attached before the recursion so its value and display already carry
                // the parent's prefix when its own children are added.
                tmpPrevNode.add(node);
                // The recursion continues at the new depth; its current node is the parent, so
                // same-depth rows become siblings of the new node.
                append(cursor, level, tmpPrevNode, node);
            } else {
                // Steps back one row so that the caller whose level matches re-reads this
                // shallower row.
                cursor.moveToPrevious();
                break;
            }
        }
    }

    /**
     * ノードを構築する
     *
     * @param cursor カーソル
     * @return 連想配列ノード
     */
    private TreeChoiceNode createTreeChoiceNode(final Cursor cursor) {
        Bitmap thumbnail = null;
        // サムネイル画像をセット
        final String choiceImageId = TreeChoice.getChoiceImageId(cursor);
        // A null image id means the choice has no picture.
        if (choiceImageId != null) {
            final Picture picture = mDbAdapter.getPicture(choiceImageId);
            // A stored picture becomes a scaled thumbnail now; a missing one is remembered so it
            // can be downloaded after the build.
            if (picture != null) {
                thumbnail = SAUtils.loadScaledBitmap(picture.getPicture(), mThumbnailSize, mThumbnailSize);
            } else {
                // 画像が登録されていない場合
                mImageIds.add(choiceImageId);
            }
        }
        // The node's value gets its parent's id prefix only when it is attached through add.
        return new TreeChoiceNode(TreeChoice.getChoiceId(cursor), TreeChoice.getChoiceLabel(cursor),
                choiceImageId, thumbnail);
    }

    /**
     * キャンセルが呼ばれた場合の処理
     */
    private void canceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first, so a download callback already posted to mHandler returns without touching
        // the finished screen.
        mDestroyed = true;
        // Recycles the thumbnail bitmaps throughout the tree.
        mTreeView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Back goes up one tree level and cancels only at the root list; the key-down event is
        // consumed, while other keys and actions get default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!mTreeView.prev()) {
                canceled();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 連想配列ノード
     */
    private static final class TreeChoiceNode extends TreeView.TreeNode {
        /** 連想配列Id */
        private final String mChoiceId;
        /** 値。格納時に上位階層のIdが付与される（例：0001,0002,0003） */
        private String mValue;

        /**
         * コンストラクタ
         *
         * @param choiceId 選択肢のID
         * @param choiceLabel 表示される文字列
         */
        private TreeChoiceNode(final String choiceId, final String choiceLabel) {
            // The short constructor uses an empty image id and no thumbnail.
            this(choiceId, choiceLabel, "", null);
        }

        /**
         * コンストラクタ
         *
         * @param choiceId 選択肢のID
         * @param choiceLabel 表示される文字列
         * @param choiceImageId 画像のId
         * @param thumbnail 画像のサムネイル
         */
        private TreeChoiceNode(final String choiceId, final String choiceLabel,
                               final String choiceImageId, final Bitmap thumbnail) {
            super(choiceLabel, choiceImageId, thumbnail);
            mChoiceId = choiceId;
            // The value starts as the bare id and has the parent's path put in front when the node
            // is attached through add.
            mValue = choiceId;
        }

        @Override
        public void add(final TreeView.TreeNode node) {
            super.add(node);
            // Nodes attached to the root, whose value is null, keep just their id. Deeper nodes
            // get, for example, "0001" + "," + "0002" = "0001,0002", and the next level
            // "0001,0002,0003". The prefix is copied at attach time.
            if (node instanceof TreeChoiceNode && mValue != null) {
                final TreeChoiceNode choiceNode = (TreeChoiceNode) node;
                choiceNode.mValue = mValue + "," + choiceNode.mChoiceId;
            }
        }

        /**
         * 値取得
         *
         * @return 値
         */
        private String getValue() {
            return mValue == null ? mChoiceId : mValue;
        }
    }
}
