package jp.co.cyreza.android.gps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;

/**
 * Keeps the newest fused location in mLocation and optionally forwards it to a listener. The
 * context is cast to Activity for permission, settings resolution and Play services dialogs, so it
 * must be an Activity.
 */
public class MyLocationClient {

    /**
     * Request codes that come back through the Activity's result callbacks: 34 for the permission
     * request, Integer.MAX_VALUE - 1 for the settings resolution dialog (the report screen uses item
     * ids as request codes, so a small code would reach an item's view).
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final int REQUEST_CHECK_SETTINGS = Integer.MAX_VALUE - 1;

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private final Context mContext;

    /**
     * Provides access to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Provides access to the Location Settings API.
     */
    private SettingsClient mSettingsClient;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationRequest mLocationRequest;

    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    private LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Callback for Location events.
     */
    private LocationCallback mLocationCallback;

    // 自分のGPS情報
    private volatile Location mLocation = null;
    /**
     * Null until the first location result arrives.
     */
    public Location getLocation() { return mLocation; }

    /**
     * Bound to the Looper of the constructing thread; waitForLocation posts back through it to
     * close the progress dialog and run onReady on that thread.
     */
    private final Handler mHandler = new Handler();
    private boolean isActive = false;

    private LocationListener mLocationListener;

    /**
     * GPS情報を取得する必要時に利用します。
     * <pre>
     * <code>
     * if( gps is active ) {
     * 	   // 情報が取れている or GPSをONにする確認ダイアログを出す
     * } else {
     *     // GPSをONにする確認ダイアログを出す
     * }
     * </code>
     * </pre>
     */
    public MyLocationClient(Context context) {
        this(context, null);
    }

    public MyLocationClient(Context context, LocationListener listener) {
        mContext = context;
        mLocationListener = listener;
    }

    /**
     * GPS情報を待つダイアログ表示。
     * @param context       コンテキスト
     * @param onReady       GPS情報が取得済み・取得できた場合、またはユーザが待たないことを選んだ場合に実行されるRunnable。
     */
    public void showWaitGpsDialog(final Context context, final Runnable onReady) {
        // onReady is run here without a null check, so callers must pass one; waitForLocation
        // accepts null.
        if (mLocation != null) {
            // すでにGPS情報が取得されている場合は、そのまま実行する。
            onReady.run();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (checkLocationSettings(context)) {            	// GPSがONの場合
            builder.setTitle(R.string.confirm_wait_gps);
            builder.setNeutralButton(
                    R.string.confirm_wait_gps_yes,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            waitForLocation(context, onReady);
                        }
                    });
        } else {											// GPSがOFFの場合
            builder.setTitle(R.string.confirm_goto_gps_settings_page);
            builder.setNeutralButton(
                    R.string.confirm_goto_gps_settings_page_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Only opens the system settings page; onReady is not run on this
                            // path.
                            startLocationSettingsPage(context);
                        }
                    });
        }

        // いいえ・キャンセルボタンを追加
        builder.setPositiveButton(
                R.string.confirm_wait_gps_no,
                new DialogInterface.OnClickListener() {
                    // The positive button is the choice not to wait: it runs onReady at once,
                    // without a location.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onReady.run();
                    }
                })
                .setNegativeButton(
                        // ボタンをクリックしたときの動作
                        R.string.confirm_wait_gps_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel closes the dialog without running onReady.
                                dialog.cancel();
                            }
                        });

        builder.show();
    }

    /**
     * GPSのON・OFF判定。
     */
    private boolean checkLocationSettings(Context context) {
        String allowedLocationProviders = android.provider.Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        // A null or empty list means no location provider is enabled; any provider, not only GPS,
        // counts as on.
        return allowedLocationProviders != null  && allowedLocationProviders.length() > 0;
    }

    /**
     * GPS設定ページの起動。
     */
    private void startLocationSettingsPage(Context context) {
        Intent intent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
    }

    /**
     * GPS情報を取ってくるまでダイアログを表示します。
     */
    private void waitForLocation(final Context context, final Runnable onReady) {
        // Checked again because a location may have arrived while the confirmation dialog was
        // open.
        if (mLocation != null) {
            if (onReady != null) {
                onReady.run();
            }
            return;
        }

        final ProgressDialog progress = SAUtils.createSpinnerProgress(context, R.string.progress_gps, true);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 50 ms on a background thread; the loop ends once the location
                // callback has set mLocation or the progress dialog has been closed.
                while (mLocation == null && progress.isShowing()) {
                    SystemClock.sleep(50);
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // onReady runs only if the progress dialog is still showing, so closing it
                        // first ends the wait without running onReady.
                        if(progress.isShowing()) {
                            progress.dismiss();

                            if (onReady != null) {
                                onReady.run();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 利用可能になり次第、GPS情報を自動更新します。
     */
    public void enable() {
        // On failure an error dialog is shown and isActive stays false, so a later enable() checks
        // again.
        if (!isPlayServicesAvailable()) {
            return;
        }

        // 多重起動防止
        if (isActive) {
            return;
        }
        isActive = true;

        // Kick off the process of building the LocationCallback, LocationRequest, and
        // LocationSettingsRequest objects.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        mSettingsClient = LocationServices.getSettingsClient(mContext);
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();

        // Without permission this only asks for it. isActive is already true, so calling enable()
        // again returns early until disable() clears it.
        if (checkPermissions()) {
            startLocationUpdates();
        } else {
            requestPermissions();
        }
    }
    public void disable() {
        isActive = false;

        // The client stays null until enable() gets past the Play services check, so an earlier
        // disable() only clears the flag.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }
    /**
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the last location of a batch is kept, and the listener receives that same
                // one.
                mLocation = locationResult.getLastLocation();
                if (mLocationListener != null) {
                    mLocationListener.onLocationChanged(mLocation);
                }
            }
        };
    }

    /**
     * Sets up the location request with high accuracy priority and the update intervals above.
     */
    private void createLocationRequest() {
        // Asks for updates about every 10000 ms, never more often than every 5000 ms, at high
        // accuracy.
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed settings (or can have them fixed by the user) to receive
     * location updates.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressWarnings("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                        // The settings check completes asynchronously, so permission is checked
                        // again right before requesting updates. Looper.myLooper() is the thread
                        // running this listener, which for a Task listener added without an
                        // executor is the main thread.
                        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The cast assumes every failure of the settings check is an ApiException.
                        int statusCode = ((ApiException) e).getStatusCode();
                        // Only the two status codes below are handled; any other failure is
                        // ignored.
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the
                                    // result in onActivityResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // The outcome arrives in the Activity's onActivityResult under
                                    // REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult((Activity) mContext, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i("debug", "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * GooglePlayが使えるか判定。
     */
    private boolean isPlayServicesAvailable() {
        final int isSuccess = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (isSuccess != ConnectionResult.SUCCESS) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog((Activity)mContext, isSuccess, 2);
            dialog.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,
        Manifest.permission.ACCESS_FINE_LOCATION);
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            // When a rationale is due only this toast is shown; no permission request is made on
            // this call.
            Toast.makeText(mContext, R.string.confirm_gps_disable, Toast.LENGTH_SHORT).show();
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions((Activity)mContext,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }


}
