/*
 * Shows one picture in a zoomable view and returns a result describing it to the caller. The
 * picture comes from a file path in the "picture" extra or, failing that, from the database by
 * picture id, and is decoded only once the view has a measured width after window focus. The
 * bitmap is recycled on pause and decoded again on resume. Saving either finishes with the picture
 * path or, for a new picture, opens ImageEditActivity; an edited file name is written back into
 * this activity's own intent so later reloads and the back-key result use it.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.report.ZoomableImageView;

/**
 * 画像プレビュー画面アクティビティ
 *
 *
 */
public class PreviewActivity extends Activity {

    /**
     * For the flag keys only presence is tested with hasExtra, so the stored value does not
     * matter.
     */
    public static final String KEY_PICTURE_ID = "picture_id";
    public static final String KEY_PICTURE_CONFIRM = "picture_confirm";
    public static final String KEY_PICTURE_NEW = "picture_new";
    public static final String KEY_PICTURE_CAN_EDIT = "picture_can_edit";
    public static final String KEY_PICTURE_INITIAL_VALUE = "picture_initial_value";
    /**
     * Set on this activity's own intent after an edit; dispatchKeyEvent checks it to decide
     * whether back returns RESULT_OK.
     */
    private static final String KEY_PICTURE_UPDATED = "picture_updated";

    private ZoomableImageView mImageView;
    private DbAdapter mDbAdapter;
    private boolean mConfirm;
    private boolean mNew;
    private boolean mEditable;
    private String mInitialValue;
    private LinearLayout mLayoutConfirm;
    private Bitmap mImage;
    private int mWidth;
    private boolean oneTimeFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Settings.getTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);

        mImageView = (ZoomableImageView) findViewById(R.id.imageView);
        mDbAdapter = ((SAApplication) getApplication()).getDbAdapter();
        mLayoutConfirm = (LinearLayout) findViewById(R.id.layoutConfirm);
        // Without the confirm extra the save/cancel bar is hidden, so the screen is view-only
        // apart from the menu.
        mConfirm = getIntent().hasExtra(KEY_PICTURE_CONFIRM);
        mLayoutConfirm.setVisibility(mConfirm ? View.VISIBLE : View.GONE);
        mNew = getIntent().hasExtra(KEY_PICTURE_NEW);
        mEditable = getIntent().hasExtra(KEY_PICTURE_CAN_EDIT);
        mInitialValue = getIntent().getStringExtra(KEY_PICTURE_INITIAL_VALUE);

        // 背景色を設定
        mImageView
                .setBackgroundColor(Settings.isLightTheme(this) ? Color.LTGRAY
                        : Color.DKGRAY);

        // 保存ボタンイベント設定
        Button buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before branching, so the caller already has the picture path
                // if the activity is finished later from the edit path.
                createPreviewResult(RESULT_OK);
                if (mNew) {
                    Intent intent = getIntent();
                    // Removing these flags makes the intent describe an existing picture from here
                    // on, and the confirm bar is hidden to match.
                    intent.removeExtra(KEY_PICTURE_CONFIRM);
                    intent.removeExtra(KEY_PICTURE_NEW);
                    mLayoutConfirm.setVisibility(View.GONE);
                    startImageEdit();
                } else {
                    finish();
                }
            }
        });

        // 戻るボタンイベント設定
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // 横幅を取得
            mWidth = mImageView.getWidth();
            setImage();
        }
    }

    private void setImage() {
        // Loads only when the view has a width and there is no usable bitmap; a bitmap recycled in
        // onPause counts as unusable, so returning to the screen decodes again, while a focus
        // change with a live bitmap does nothing.
        if (mWidth > 0 && (mImage == null || mImage.isRecycled())) {
            mImage = getBitmap(getIntent().getExtras());
            if (mImage == null) {
                // A null bitmap covers a missing source as well as bytes that cannot be decoded;
                // both are reported with the no-space status and the screen closes when the alert
                // is dismissed.
                SAUtils.showAlert(this, R.string.dialog_title_file_io, SAStatus.NO_SPACE_ERROR,
                        new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                mImageView.setImageBitmap(mImage);
            }
        }
    }

    /**
     * 渡された情報から表示用のBitmapを生成する
     *
     * @param extras
     * @return
     */
    private Bitmap getBitmap(Bundle extras) {
        byte[] image = null;
        // 渡された情報からBitmapを生成する
        if (extras != null) {
            // A file path takes precedence over a picture id, so an edited file name placed in the
            // intent replaces a database picture on the next reload.
            if (extras.containsKey("picture")) {
                // ファイルから画像取得
                String pictureFile = extras.getString("picture");
                image = SAUtils.loadPicture(pictureFile);
            } else if (extras.containsKey(KEY_PICTURE_ID)) {
                // データベースから画像取得
                String pictureId = extras.getString(KEY_PICTURE_ID);
                image = mDbAdapter.getPicture(pictureId).getPicture();
            }
        }
        if (image != null) {
            // BitmapFactory returns null when the bytes are not a decodable image, which setImage
            // treats as a load failure.
            return BitmapFactory.decodeByteArray(image, 0, image.length, null);
        } else {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setImage();
    }

    @Override
    public void onPause() {
        // The view is cleared together with recycling so it never draws a recycled bitmap; mImage
        // still points at the recycled object, which setImage detects through isRecycled.
        if (mImage != null) {
            mImage.recycle();
            mImageView.setImageBitmap(null);
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Honeycomb and later the first menu-key press invalidates the options menu once so
        // onPrepareOptionsMenu applies the edit item's visibility again; later presses pass
        // straight through.
        if (Utils.laterThanHoneycomb() && oneTimeFlag && keyCode == KeyEvent.KEYCODE_MENU) {
            invalidateOptionsMenu();
            oneTimeFlag = false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edit item appears only when the launching intent carried KEY_PICTURE_CAN_EDIT.
        menu.findItem(R.id.menu_edit_image).setVisible(mEditable);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_edit_image:
            startImageEdit();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 画像選択結果画面転送Intentを生成する
     * @param code
     */
    private void createPreviewResult(int code) {
        Intent intent = new Intent();
        // The confirm flag moves from the incoming intent into the result, so it is reported once
        // and a later call does not repeat it.
        if (getIntent().hasExtra(KEY_PICTURE_CONFIRM)) {
            getIntent().removeExtra(KEY_PICTURE_CONFIRM);
            intent.putExtra(KEY_PICTURE_CONFIRM, true);
        }
        if (code == RESULT_OK) {
            // On success the caller gets the current "picture" path, which after an edit is the
            // edited file name.
            intent.putExtra("picture", getIntent()
                    .getStringExtra("picture"));
            if (getIntent().hasExtra(KEY_PICTURE_CAN_EDIT)) {
                intent.putExtra(KEY_PICTURE_CAN_EDIT, true);
            }
        }
        setResult(code, intent);
    }

    /**
     * 画像編集画面遷移
     */
    private void startImageEdit() {
        Intent intent = new Intent(this, ImageEditActivity.class);
        intent.putExtra("picture", getIntent().getStringExtra("picture"));
        ImageEditStatus status = new ImageEditStatus();
        if (mInitialValue != null) {
            // mInitialValue is read as "serverColorIndex,lineWidth"; for example "3,5" sets the
            // color index converted from server index 3 and a line width of 5. Any other number of
            // parts leaves the status at its defaults, and a non-numeric part makes
            // Integer.valueOf throw NumberFormatException.
            String[] values = mInitialValue.split(",");
            if (values.length == 2) {
                int serverColorIndex = Integer.valueOf(values[0]);
                int lineWidth = Integer.valueOf(values[1]);
                status.setColorIndex(ImageEditStatus.convertColorIndexFromServerColorIndex(serverColorIndex));
                status.setLineWidth(lineWidth);
            }
        }
        intent.putExtra("edit_status", status);
        // Request code 4 is the one onActivityResult handles.
        startActivityForResult(intent, 4);
    }


    private void setImageEditResult(String fileName) {
        Intent intent = getIntent();
        // Writing into getIntent() rather than a new intent lets getBitmap, createPreviewResult
        // and dispatchKeyEvent all see the edited file name.
        intent.putExtra("picture", fileName);
        intent.putExtra(KEY_PICTURE_UPDATED, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
            case 4:
                // 画像が更新された場合は、更新画像を表示し、レポートと親画面
                // に結果を転送する
                setImageEditResult(data.getStringExtra("picture"));
                // Recycling first makes setImage's recycled check pass, so the edited file is
                // decoded using the width already measured.
                if (mImage != null) {
                    mImage.recycle();
                    mImageView.setImageBitmap(null);
                }
                setImage();
                break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // When back is released after an edit, the result becomes RESULT_OK with the edited
            // path before default key handling finishes the activity, replacing any earlier
            // result.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Intent intent = getIntent();
                if (intent.hasExtra(KEY_PICTURE_UPDATED)) {
                    Intent data = new Intent();
                    data.putExtra("picture", intent.getStringExtra("picture"));
                    setResult(RESULT_OK, data);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
