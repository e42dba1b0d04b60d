/*
 * Shows a tree of TreeNode items one level at a time. Each level is a ListView inside a
 * ViewAnimator, tagged with the node whose children it lists, so the animator's children form a
 * stack from the root to the current level. Tapping a parent pushes its children with a slide and
 * updates the breadcrumb line, and prev pops one level. Tapping a leaf, or the cancel button, is
 * reported to the OnItemSelectedListener. The search field filters the current level, listing
 * matching leaves from any depth flat, and ChoiceAdapter draws each row with an optional thumbnail
 * that opens a preview and a ">" marker on parents.
 */
package jp.co.cyreza.smartattack.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Treeノードを表示するView
 * @param <T> テンプレート規定クラス {@link TreeNode}
 */
public class TreeView<T extends TreeView.TreeNode> extends LinearLayout {

    /**
     * Kept for building ListViews and adapters after construction.
     */
    private final Context mContext;
    /** 表示タイトル */
    private final TextView mTitle;
    /** パンくずリスト */
    private final TextView mBreadcrumbs;
    /** 一覧ListViewの切り替え用AnimationViewer */
    private final ViewAnimator mAnimator;
    /** 検索用入力View */
    private final EditText mSearch;
    /** 選択されたItemの通知を行うインターフェース */
    private OnItemSelectedListener<T> mListener;

    /**
     * next() slides the new level in from the right and the old one out to the left; prev() uses
     * the platform's opposite slides.
     */
    private final Animation mNextIn;
    private final Animation mNextOut;
    private final Animation mPrevIn;
    private final Animation mPrevOut;

    /** ルートTreeNode */
    private TreeNode mRootNode;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public TreeView(final Context context) {
        this(context, null);
    }

    public TreeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this view, so the findViewById calls below search it.
        View view = inflater.inflate(R.layout.tree_view, this, true);
        setOrientation(VERTICAL);
        mContext = context;

        mNextIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        mNextOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        mPrevIn = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        mPrevOut = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);

        mBreadcrumbs = (TextView) findViewById(R.id.tree_view_breadcrumbs);
        mBreadcrumbs.setMovementMethod(ScrollingMovementMethod.getInstance());
        mBreadcrumbs.setFocusable(false);

        mTitle = (TextView) findViewById(R.id.tree_view_title);
        view.findViewById(R.id.tree_view_title_scroll).setFocusable(false);

        mAnimator = (ViewAnimator) findViewById(R.id.tree_view_animator);
        // These defaults match next() until prev replaces them.
        mAnimator.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_right));
        mAnimator.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_left));
        mSearch = (EditText) findViewById(R.id.tree_view_search_text);
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // An IME action arrives with a null event, and a hardware key counts only when it
                // is Enter; both filter the list and hide the keyboard. Any other key returns
                // false and gets default handling.
                if (event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                narrowDown(mSearch.getText().toString());
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
                return true;
            }
        });
        view.findViewById(R.id.tree_view_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without a listener, tapping cancel does nothing and the keyboard stays up.
                if (mListener != null) {
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
                    mListener.OnCancelClicked();
                }
            }
        });
    }

    /**
     * 検索
     *
     * @param search 検索文字列
     */
    private void narrowDown(final String search) {
        // A fresh adapter replaces the current list's contents rather than filtering the existing
        // adapter.
        final ChoiceAdapter adapter =
                new ChoiceAdapter(mContext, R.layout.tree_view_item, android.R.id.text1);
        // Only the level on screen is filtered, using the node that createView stored in its tag.
        if (mAnimator.getCurrentView() != null && mAnimator.getCurrentView().getTag() != null) {
            createAdapter(adapter, search, (TreeNode) mAnimator.getCurrentView().getTag());
            ((ListView) mAnimator.getCurrentView()).setAdapter(adapter);
            mAnimator.getCurrentView().invalidate();
        }
    }

    private void createAdapter(final ChoiceAdapter adapter, final String search, final TreeNode node) {
        for (final TreeNode sub : node.getChildren()) {
            // With a non-empty term, parent rows are not listed themselves: their subtrees are
            // searched, so leaves from any depth appear flat. For example, the term "ab" lists
            // leaf "cab" held under parent X directly. With an empty term nothing is descended,
            // and every child matches because any string contains "".
            if (sub.isParent() && search != null && !search.isEmpty()) {
                createAdapter(adapter, search, sub);
            } else if (sub.getLabel().contains(search)) {
                adapter.add(sub);
            }
        }
    }

    public void setTitle(final String title) {
        mTitle.setText(title);
    }

    /**
     * 組み立てられた{@link TreeNode}
     *
     * @param rootNode ルートノード
     */
    public void setNode(final T rootNode) {
        // Replaces every level with a single list of the root's children, so navigation restarts
        // at the top.
        mRootNode = rootNode;
        mAnimator.removeAllViews();
        mAnimator.addView(createView(rootNode));
    }

    private View createView(final T node) {
        final ListView listView = new ListView(mContext);
        final ChoiceAdapter adapter = new ChoiceAdapter(mContext, R.layout.tree_view_item, android.R.id.text1);
        // The node itself is not a row; only its children are listed.
        adapter.addAllNode(node.getChildren());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                selected((T) parent.getItemAtPosition(position));
            }
        });
        // The tag ties the list to its node; narrowDown and prev read it back.
        listView.setTag(node);
        return listView;
    }

    private void setBreadCrumbs(final TreeNode parentNode) {
        // For example, a node with display "A > B" gives "A > B >", while the root, whose display
        // is null, gives an empty line.
        String breadcrumbs = parentNode.getDisplay();
        if (breadcrumbs == null || breadcrumbs.length() == 0) {
            breadcrumbs = "";
        } else {
            breadcrumbs = breadcrumbs + " >";
        }
        mBreadcrumbs.setText(breadcrumbs);
    }
    private void next(final T selected) {
        mAnimator.setInAnimation(mNextIn);
        mAnimator.setOutAnimation(mNextOut);
        mAnimator.addView(createView(selected));
        mAnimator.showNext();
        setBreadCrumbs(selected);
        // The pushed level is already unfiltered, so clearing the text here does not re-run the
        // search.
        mSearch.setText("");
    }

    public boolean prev() {
        // At the root there is nothing to pop; the caller decides what back means then.
        if (mAnimator.getChildCount() <= 1) {
            return false;
        }
        mAnimator.setInAnimation(mPrevIn);
        mAnimator.setOutAnimation(mPrevOut);
        // The popped list is kept so it can be removed after the animator has switched to the
        // previous level.
        final View removeView = mAnimator.getCurrentView();
        mAnimator.showPrevious();
        // The parent of the popped list's node is the node of the level now shown.
        setBreadCrumbs(((TreeNode) removeView.getTag()).getParent());
        mSearch.setText("");
        // The level now shown may still hold earlier search results, so it is rebuilt with an
        // empty term, which lists its direct children again.
        narrowDown(mSearch.getText().toString());
        // The popped list is removed last, after the previous level has become current.
        mAnimator.removeView(removeView);
        return true;
    }

    public boolean isRoot() {
        return mAnimator.getChildCount() == 1;
    }

    private void selected(final T selectedNode) {
        // Leaves go to the listener and parents open the next level, so a parent is never returned
        // as a selection.
        if (!selectedNode.isParent()) {
            if (mListener != null) {
                mListener.OnItemSelected(selectedNode);
            }
        } else {
            next(selectedNode);
        }
    }

    public void destroy() {
        // Requires setNode to have been called first, since mRootNode is assigned only there.
        mRootNode.destroy();
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener<T> listener) {
        mListener = listener;
    }

    /**
     * Tree形式の連想配列ノード
     */
    public static class TreeNode {
        /** 表示文字列 */
        private final String mLabel;
        /** 画像リソースId */
        private final String mImageId;
        /** サムネイルBitmap */
        private Bitmap mThumbnail;
        /** 表示文字列（ツリーを結合した表示文字列） */
        private String mDisplay;
        /** 上位階層のノード */
        private TreeNode mParent;
        /** 下位階層のノード */
        private final List<TreeNode> mChildren = new LinkedList<TreeNode>();

        /**
         * The display starts as the bare label and gets the parent's display put in front when the
         * node is attached.
         */
        public TreeNode(final String label, final String imageId, final Bitmap thumbnail) {
            mLabel = label;
            mDisplay = label;
            mImageId = imageId;
            mThumbnail = thumbnail;
        }

        public TreeNode(final String label) {
            this(label, "", null);
        }

        /**
         * @param node 下位階層のノードを追加する
         */
        public void add(final TreeNode node) {
            mChildren.add(node);
            node.mParent = this;
            // Under a parent with a null display, such as a root with a null label, the child
            // keeps its label; otherwise "A" and "B" give "A > B". The prefix is copied at attach
            // time, so a node must be attached before its own children for the full path to
            // appear.
            if (mDisplay != null) {
                node.mDisplay = mDisplay + " > " + node.mDisplay;
            }
        }

        /**
         * @return 上位階層のノードを取得
         */
        private TreeNode getParent() {
            return mParent;
        }

        protected List<TreeNode> getChildren() {
            return mChildren;
        }

        protected String getDisplay() {
            // A null display becomes "" for the breadcrumb line.
            return mDisplay == null ? "" : mDisplay;
        }

        protected boolean isParent() {
            // A node counts as a parent exactly when it has at least one child, so an empty branch
            // behaves as a leaf.
            return !mChildren.isEmpty();
        }

        public String getLabel() {
            return mLabel;
        }

        private String getImageId() {
            return mImageId;
        }

        /**
         * @return サムネイルBitmap
         */
        private Bitmap getThumbnail() {
            if (mThumbnail != null) {
                return mThumbnail;
            }
            return null;
        }

        private boolean hasThumbnail() {
            // A bitmap that has been recycled counts as no thumbnail.
            return mThumbnail != null && !mThumbnail.isRecycled();
        }

        /**
         * リソースをクリアする
         */
        public void destroy() {
            // Walks every descendant; the reference is cleared after recycling so hasThumbnail
            // then reports false.
            for (final TreeNode node : mChildren) {
                node.destroy();
            }
            if (mThumbnail != null) {
                mThumbnail.recycle();
                mThumbnail = null;
            }
        }

        @Override
        public String toString() {
            // ArrayAdapter writes this text into text1, so the label is what a row shows.
            return mLabel;
        }
    }

    /**
     * ListViewのAdapter
     */
    private static final class ChoiceAdapter extends ArrayAdapter<TreeNode> {
        /**
         * Cached in the row's tag so the child views are looked up only once per row.
         */
        private static class ViewHolder {
            /** 画像表示View */
            ImageView image;
            /** 次の階層があることを示すView（TextViewに「>」を表示） */
            TextView next;
        }

        private ChoiceAdapter(final Context context, final int resId, final int textViewResId) {
            super(context, resId, textViewResId);
        }
        private void addAllNode(final Collection<? extends TreeNode> collection) {
            for (final TreeNode o : collection) {
                add(o);
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // The superclass inflates or reuses the row and fills text1 from the node's toString.
            final View view = super.getView(position, convertView, parent);
            final ViewHolder holder;
            // A row without a tag is new; its holder and preview click listener are set up once
            // and kept when the row is reused.
            if (view.getTag() == null) {
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.tree_view_item_image);
                holder.image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final Intent intent = new Intent(TreeView.ChoiceAdapter.this.getContext(),
                                PreviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The node comes from the image view's tag, which is refreshed at each
                        // bind, so a reused row opens the picture of the node it currently shows.
                        intent.putExtra("picture_id", ((TreeNode) v.getTag()).getImageId());
                        getContext().startActivity(intent);
                    }
                });
                holder.next = (TextView) view.findViewById(R.id.tree_view_item_next);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Rows without a usable thumbnail hide the image entirely so the label takes the
            // space.
            if (getItem(position).hasThumbnail()) {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(getItem(position).getThumbnail());
                holder.image.setTag(getItem(position));
            } else {
                holder.image.setVisibility(View.GONE);
            }
            // ">" marks rows that open a deeper level; it is cleared for leaves because rows are
            // reused.
            if (getItem(position).isParent()) {
                holder.next.setText(">");
            } else {
                holder.next.setText("");
            }
            return view;
        }
    }

    /**
     * 選択された通知をするためのインターフェース
     * @param <T> {@link TreeView.TreeNode}派生クラス
     */
    public interface OnItemSelectedListener<T> {
        /**
         * Called only for leaf nodes, since parent rows open a new level.
         */
        void OnItemSelected(T node);
        /**
         * Called by the cancel button after the soft keyboard has been hidden.
         */
        void OnCancelClicked();
    }
}
