/*
 * Holds stateless static helpers, and the private constructor prevents instances. The dialog
 * helpers log each popup through ClientLog before building it. The time-picker helper uses the
 * API-level checks to choose a dialog class. Other helpers turn Settings values such as the map
 * type and the temporary report id into app values. The rest copy files to external storage for
 * debugging, or reduce the screen configuration or a distance to a simple value.
 */
package jp.co.cyreza.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyreza.android.maps.MapType;
import jp.co.cyreza.smartattack.android.Settings;

public final class Utils {

    private Utils() {
    }

    /**
     * アラートダイアログの表示
     *
     * @param context コンテキスト
     * @param titleId タイトル
     * @param message メッセージ
     */
    public static void showAlert(Context context, int titleId, CharSequence message,
                                 DialogInterface.OnDismissListener onDismissListener) {
        final AlertDialog dialog = createDialog(context, titleId, message, onDismissListener);
        dialog.show();
    }

    /**
     * アラートダイアログの生成
     *
     * @param context コンテキスト
     * @param titleId タイトル
     * @param message メッセージ
     */
    public static AlertDialog createDialog(Context context, int titleId, CharSequence message,
                                           DialogInterface.OnDismissListener onDismissListener) {
        // Each dialog is logged as an error entry with its title text and message when it is
        // built, even if it is never shown.
        ClientLog.e(context, "ポップアップダイアログ", String.valueOf(context.getText(titleId)), String.valueOf(message));

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel also dismisses the dialog, so the dismiss listener set
                                // below runs when OK is pressed too.
                                dialog.cancel();
                            }
                        }).create();
        // The dismiss listener is attached only if one is supplied; with null, dismissing triggers
        // no callback.
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
        return dialog;
    }

    public static Dialog createCustomTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack,
            int hours, int minutes, boolean is24HourView, int theme) {
        Dialog mResultDialog;
        // The Holo variant is tried only on API 11 to 20. If its constructor throws, the plain
        // dialog is used instead, as it always is on older and newer platforms.
        if (Utils.laterThanHoneycomb() && !Utils.laterThanLollipop()) {
            try {
                mResultDialog = new CustomTimePickerDialogHolo(context, callBack, hours, minutes, is24HourView, theme);
            } catch (Exception e) {
                mResultDialog = new CustomTimePickerDialog(context, callBack, hours, minutes, is24HourView, theme);
            }
        } else {
            mResultDialog = new CustomTimePickerDialog(context, callBack, hours, minutes, is24HourView, theme);
        }
        return mResultDialog;
    }

    /**
     * ハニカムか否か
     *
     * @return 3.0以上ならtrue、2.3.7以前ならfalse
     */
    public static boolean laterThanHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * ICSか否か
     *
     * @return 4.0以上ならtrue、3.x以前ならfalse
     */
    public static boolean laterThanICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Lollipop or higher
     *
     * @return true or false
     */
    public static boolean laterThanLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void DebugOutSharedPrefs(Context context) throws IOException {
        // The source is the app's default SharedPreferences file in its data directory. The copy
        // goes to a folder named after the package at the root of external storage.
        File src = new File(context.getApplicationInfo().dataDir,
                "shared_prefs/jp.co.cyreza.smartattack.android_preferences.xml");
        File dir = new File(Environment.getExternalStorageDirectory(),
                context.getPackageName());

        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            int readSize;
            byte[] buf = new byte[2048];
            // Copies in 2048-byte chunks, and the nested finally blocks close the output before
            // the input. A missing source, or an output that cannot be opened, raises
            // FileNotFoundException, which is only logged; other I/O errors reach the caller.
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(src));
            try {
                FileOutputStream os = new FileOutputStream(new File(dir, "shared_preferences.xml"));
                try {
                    while ((readSize = is.read(buf, 0, 2048)) != -1) {
                        os.write(buf, 0, readSize);
                    }
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void DebugOutFile(Context context, File srcFile) throws IOException {
        // Copies any file the same way, keeping its name inside the package folder, so an earlier
        // copy with that name is overwritten.
        File dir = new File(Environment.getExternalStorageDirectory(),
                context.getPackageName());

        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            int readSize;
            byte[] buf = new byte[2048];
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(srcFile));
            try {
                FileOutputStream os = new FileOutputStream(new File(dir, srcFile.getName()));
                try {
                    while ((readSize = is.read(buf, 0, 2048)) != -1) {
                        os.write(buf, 0, readSize);
                    }
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * タブレットデバイスか否か
     *
     * @param context コンテキスト
     * @return 画面サイズが特大かつDPIが定義済みのデバイスならtrue
     */
    public static boolean isTabletDevice(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout;

        boolean isLargeEnough = false;
        // Only the xlarge size class counts; smaller screens return false whatever their density.
        if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            isLargeEnough = true;
        }

        if (isLargeEnough) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int dpi = metrics.densityDpi;
            // The accepted densities are 160 (DEFAULT and MEDIUM are both 160), 213 (TV), 240
            // (HIGH) and 320 (XHIGH). An xlarge screen at 480 dpi, for example, returns false.
            if ((dpi == DisplayMetrics.DENSITY_DEFAULT)
                    || (dpi == DisplayMetrics.DENSITY_HIGH)
                    || (dpi == DisplayMetrics.DENSITY_MEDIUM)
                    || (dpi == DisplayMetrics.DENSITY_TV)
                    || (dpi == DisplayMetrics.DENSITY_XHIGH)) {
                return true;
            }
        }
        return false;
    }

    public static MapType getMapType(Context context) {
        String mapType = Settings.getMapType(context);
        MapType mapTypeSeleted;
        // Only the exact values webView and default select WEBVIEW and GOOGLE. Any other value,
        // including an empty one, gives MAPBOX.
        if (mapType.equals("webView")) {
            mapTypeSeleted = MapType.WEBVIEW;
        } else if (mapType.equals("default")) {
            mapTypeSeleted = MapType.GOOGLE;
        } else {
            mapTypeSeleted = MapType.MAPBOX;
        }
        return mapTypeSeleted;
    }

    public static String getTaskIdFromTemporaryReportId(Context context) {
        String temporaryReportId = Settings.getTemporaryReportId(context);
        String[] temporaryId = temporaryReportId.split(",");
        String taskId = null;

        // Takes the first comma-separated entry and returns its text before the first underscore:
        // T100_3,T200_1 gives T100. An empty setting gives null, and an entry with no underscore
        // is returned whole.
        if (temporaryReportId.length() > 0 && temporaryId.length > 0) {
            taskId = (temporaryId[0].split("_"))[0];
        }
        return taskId;
    }

    public static int getZoom(long distance) {
        int zoom;
        // Each threshold is about double the one before and lowers the zoom by one. For example,
        // 1000 is above 844 but within 1689, giving 18. Zero or negative distances give 20, and
        // anything above 27683990 gives 3.
        if (422 >= distance) {
            zoom = 20;
        } else if (844 >= distance) {
            zoom = 19;
        } else if (1689 >= distance) {
            zoom = 18;
        } else if (3379 >= distance) {
            zoom = 17;
        } else if (6758 >= distance) {
            zoom = 16;
        } else if (13517 >= distance) {
            zoom = 15;
        } else if (27035 >= distance) {
            zoom = 14;
        } else if (54070 >= distance) {
            zoom = 13;
        } else if (108140 >= distance) {
            zoom = 12;
        } else if (216281 >= distance) {
            zoom = 11;
        } else if (432562 >= distance) {
            zoom = 10;
        } else if (865124 >= distance) {
            zoom = 9;
        } else if (1730249 >= distance) {
            zoom = 8;
        } else if (3460498 >= distance) {
            zoom = 7;
        } else if (6920997 >= distance) {
            zoom = 6;
        } else if (13841995 >= distance) {
            zoom = 5;
        } else if (27683990 >= distance) {
            zoom = 4;
        } else {
            zoom = 3;
        }
        return zoom;
    }
}
