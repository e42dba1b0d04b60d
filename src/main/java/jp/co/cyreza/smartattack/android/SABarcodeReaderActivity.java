/*
 * Scans a barcode with the camera and returns the first decoded text to the caller. The scanner
 * view is set up only once the CAMERA permission is held: either directly in onCreate or from
 * onRequestPermissionsResult after the prompt. Decoding runs continuously, but only the first
 * result is kept; it is shown in a toast and, after a 1.5 second delay, returned as the
 * "SCAN_RESULT" extra with RESULT_OK.
 */
package jp.co.cyreza.smartattack.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

/**
 * バーコード読み取りアクティビティ
 */
public class SABarcodeReaderActivity extends Activity {

    /** バーコードリーダ */
    private CompoundBarcodeView mBarcodeView = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_reader_activity);

        // The same request code is checked in onRequestPermissionsResult.
        int myPermissionRequestCameraCode = 100;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // カメラの権限が許可されていない
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, myPermissionRequestCameraCode);
            // Returning here leaves mBarcodeView null until the permission result arrives, which
            // is why onResume and onPause check for null.
            return;
        }

        cameraSetting();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mBarcodeView != null) {
            mBarcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (mBarcodeView != null) {
            mBarcodeView.pause();
        }
        super.onPause();
    }

    /**
     * 「権限を要求する」ダイアログが表示された結果のハンドラ
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denied or empty result for this request stops here unless the permission is held
        // anyway; a grant, or any other request code, falls through to set up the camera and start
        // scanning.
        if (requestCode == 100
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // Enable to use of camera function when cancel of permission request
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        cameraSetting();
        // The view is resumed directly so scanning starts without waiting for another onResume.
        mBarcodeView.resume();
    }

    /**
     * カメラの設定
     */
    private void cameraSetting() {
        mBarcodeView = (CompoundBarcodeView) findViewById(R.id.barcodeView);

        // カメラ設定を反映する
        CameraSettings setting = mBarcodeView.getBarcodeView().getCameraSettings();
        mBarcodeView.getBarcodeView().setCameraSettings(setting);

        // バーコードの読み込み
        readBarcode();
    }

    /**
     * バーコードの読み込み
     */
    private void readBarcode() {

        // 準備ができていないときは動作しない
        if (mBarcodeView == null) {
            return;
        }

        // バーコードの読み込み
        mBarcodeView.decodeContinuous(new BarcodeCallback() {
            // Held per callback instance, so results that arrive during the delay are ignored and
            // only one result is returned.
            private String mFirstResult = null;

            @Override
            public void barcodeResult(BarcodeResult result) {
                // 読み込みに成功
                if (result.getText() != null) {
                    // 1回目の読み込み結果を保存する
                    if (mFirstResult == null) {
                        mFirstResult = result.getText();

                        // Toastを表示
                        Toast.makeText(
                                SABarcodeReaderActivity.this,
                                String.format(getString(R.string.msg_find_barcode), mFirstResult),
                                Toast.LENGTH_SHORT).show();

                        // 1.5秒後に遷移
                        final Handler handler = new Handler();
                        // The delay keeps the toast on screen before the activity finishes and
                        // hands the text back.
                        handler.postDelayed( new Runnable() {
                            public void run() {
                                Intent intent = new Intent();
                                intent.putExtra("SCAN_RESULT", mFirstResult);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }, 1500 );
                    }
                }
            }
        });
    }
}
