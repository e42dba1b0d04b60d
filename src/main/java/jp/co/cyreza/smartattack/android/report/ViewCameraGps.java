/*
 * Shows a photo report item that also records a GPS location, a direction and an address. It adds
 * a correct-location button and an out-of-range warning. When past reports may be viewed and the
 * item is editable and not read-only, it also shows the past report's location with its own
 * correct button. Taking a photo first waits on the activity's GPS dialog, then runs the parent
 * camera flow. onActivityResult keeps the direction from one result and passes it with the picture
 * from a later one into updateImage, which stores the location and starts reverse geocoding.
 * setLocation recomputes the button and the warning after init, load, visibility changes and
 * location corrections.
 */
package jp.co.cyreza.smartattack.android.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.smartattack.android.CorrectLocationActivity;
import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.ReportViewActivity;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.net.api.GeocodeAsyncTask;

public class ViewCameraGps extends ViewCamera {
    private final ViewLocationDirection mLocation;
    private final ViewLocationDirection mPastLocation;
    private Button mCorrect;
    private Button mPastCorrect;
    private TextView mWarningLabel;

    /**
     * Direction kept from an earlier activity result until the picture result arrives and is
     * passed to updateImage.
     */
    private int mDirection;

    public ViewCameraGps(ReportViewActivity activity, String meterId, Task.Status status, ReportEditStatus reportEditStatus, ReportItem reportItem, DbAdapter dbAdapter, boolean isReadonly) {
        super(activity, meterId, status, reportEditStatus, reportItem, dbAdapter, isReadonly);
        mLocation = new ViewLocationDirection(activity);
        mWarningLabel = SAUtils.createWarningLabelView(activity);

        // mPastLocation and mPastCorrect are either both created or both null. Every later use
        // checks both.
        if (Settings.getEnableViewPostReport(activity)
                && status.isEditable()
                && !isReadonly) {
            mPastLocation = new ViewLocationDirection(activity, true);
            mPastCorrect = new Button(activity);
            mPastCorrect.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mPastCorrect.setText(R.string.correct_location);
            // The past button's text colour follows the theme setting, so it looks like the other
            // past values.
            if (Settings.isLightTheme(activity)) {
                mPastCorrect.setTextColor(activity.getResources().getColor(R.color.past_value_text_light_theme));
            } else {
                mPastCorrect.setTextColor(activity.getResources().getColor(R.color.past_value_text_default_theme));
            }
        } else {
            mPastLocation = null;
            mPastCorrect = null;
        }
        // The button starts hidden (GONE). setLocation shows it only when the report is ready and
        // has both coordinates.
        mCorrect = createCorrectButton();
    }

    @Override
    protected void createButtons() {
        mButtons.addView(createCameraButton());
    }

    private Button createCorrectButton() {
        Button button = new Button(mActivity);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button.setText(R.string.correct_location);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> values = mReport.getOption().getValues();
                Intent intent = new Intent(mActivity, CorrectLocationActivity.class);
                intent.putExtra(OptionValues.Key.LATITUDE.getKey(), values.get(OptionValues.Key.LATITUDE.getKey()));
                intent.putExtra(OptionValues.Key.LONGITUDE.getKey(), values.get(OptionValues.Key.LONGITUDE.getKey()));
                // The item id is the request code, so the corrected position comes back through
                // onActivityResult.
                mActivity.startActivityForResult(intent, mItemId);
            }
        });
        button.setVisibility(View.GONE);
        return button;
    }

    @Override
    public void setView(ViewGroup linerLayout) {
        super.setView(linerLayout);
        linerLayout.addView(mCorrect);
    }

    @Override
    public void init(String name, Task.Status status, String folderName,
                     ReportItem item) throws IOException {
        super.init(name, status, folderName, item);
    }

    /**
     * The callers are initReport, setVisibility and load. The null check skips the button and
     * warning work after destroy has cleared mCorrect.
     */
    private void setLocation() {
        mLocation.setLocation(mReport.getOption());
        if (mCorrect != null) {
            Map<String, String> values = mReport.getOption().getValues();
            final boolean isEnable = mReport.isReady() && values.containsKey(OptionValues.Key.LATITUDE.getKey())
                    && values.get(OptionValues.Key.LATITUDE.getKey()).length() > 0
                    && values.containsKey(OptionValues.Key.LONGITUDE.getKey())
                    && values.get(OptionValues.Key.LONGITUDE.getKey()).length() > 0;
            mCorrect.setVisibility(isEnable ? View.VISIBLE : View.GONE);

            // The warning is hidden first, so it only stays visible while the latest coordinates
            // are still too far away.
            mWarningLabel.setVisibility(View.GONE);
            if(isEnable && mReportItem.isOutOfRangeEnable() && values.containsKey(OptionValues.Key.LATITUDE.getKey())
                    && values.get(OptionValues.Key.LATITUDE.getKey()).length() > 0
                    && values.containsKey(OptionValues.Key.LONGITUDE.getKey())
                    && values.get(OptionValues.Key.LONGITUDE.getKey()).length() > 0) {

                Task task = getDbAdapter().fetchTaskByTaskId(mReport.getTaskId());
                // The first element of the getDistance result is the distance from the task's
                // stored coordinates to the report's coordinates. The item's min value is parsed
                // as a float and used as the limit. For example, a limit of "100" and a distance
                // of 150.5 shows the warning, while a distance of 100 does not.
                float distance = SAUtils.getDistance(task.getLatitude(), task.getLongitude(), Double.valueOf(values.get(OptionValues.Key.LATITUDE.getKey())),
                        Double.valueOf(values.get(OptionValues.Key.LONGITUDE.getKey())))[0];
                if(distance > Float.valueOf(mReportItem.getMinValue())) {
                    mWarningLabel.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Same coordinate check as setLocation, but it does not require the report to be ready.
     */
    private void setPastLocation(final ReportCameraGps report) {
        if (mPastLocation != null && mPastCorrect != null) {
            mPastLocation.setLocation(report.getOption());
            Map<String, String> values = report.getOption().getValues();
            final boolean isEnable = values.containsKey(OptionValues.Key.LATITUDE.getKey())
                    && values.get(OptionValues.Key.LATITUDE.getKey()).length() > 0
                    && values.containsKey(OptionValues.Key.LONGITUDE.getKey())
                    && values.get(OptionValues.Key.LONGITUDE.getKey()).length() > 0;
            mPastCorrect.setVisibility(isEnable ? View.VISIBLE : View.GONE);

            // The listener captures the past report, so the intent carries that report's
            // coordinates. It uses the same request code as the current button, so its result is
            // applied to the current report in onActivityResult.
            mPastCorrect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> values = report.getOption().getValues();
                    Intent intent = new Intent(mActivity, CorrectLocationActivity.class);
                    intent.putExtra(OptionValues.Key.LATITUDE.getKey(), values.get(OptionValues.Key.LATITUDE.getKey()));
                    intent.putExtra(OptionValues.Key.LONGITUDE.getKey(), values.get(OptionValues.Key.LONGITUDE.getKey()));
                    mActivity.startActivityForResult(intent, mItemId);
                }
            });
        }
    }

    /**
     * Stores the activity's current location and the given direction on the report, then starts an
     * asynchronous reverse geocode. The geocode callback writes the address only while mReport is
     * non-null, and it may run after super.updateImage has returned.
     */
    protected void updateImage(String fileName, int direction) {
        ((ReportCameraGps) mReport).setLocation(mActivity.getLocation(), direction);
        GeocodeAsyncTask geocodeAsyncTask = new GeocodeAsyncTask(mActivity,
                mActivity.getLocation(), new GeocodeAsyncTask.OnSuccessGeocodeListener() {
            @Override
            public void onSuccessGeocode(String address) {
                if (mReport != null) {
                    ((ReportCameraGps) mReport).setAddress(address);
                }
            }
        });
        geocodeAsyncTask.execute();
        super.updateImage(fileName);
    }

    @Override
    protected void startCamera() {
        mActivity.showWaitGpsDialog(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches ViewCamera's startCamera from inside the
                // anonymous Runnable. A plain call would run this override again. The camera
                // starts only when the GPS wait dialog runs the Runnable.
                ViewCameraGps.super.startCamera();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent is ignored entirely, and the parent handler is not called either.
        if (data != null) {
            // A corrected position from CorrectLocationActivity replaces the stored one.
            android.location.Location corrected = data.getParcelableExtra(CorrectLocationActivity.KEY_LOCATION);
            // A corrected position takes precedence over the camera flow. Any result that carries
            // one returns here. It is applied only on RESULT_OK, with -1 passed as the direction,
            // and the report is marked EDITED.
            if (corrected != null) {
                if (resultCode == Activity.RESULT_OK) {
                    ((ReportCameraGps) mReport).setLocation(corrected, -1);
                    mReport.setEditStatus(EditStatus.EDITED);
                    setLocation();
                }
                return;
            }
            // When mRequestDest is 1 and the result is OK, the direction extra (default -1) is
            // kept, then the parent handler still runs. When it is 3 and the result is OK, the
            // picture goes to updateImage and the parent is skipped. Every other case falls
            // through to the parent.
            switch (mRequestDest) {
                case 1:
                    if (resultCode == Activity.RESULT_OK) {
                        mDirection = data.getIntExtra("direction", -1);
                    }
                    break;
                case 3:
                    if (resultCode == Activity.RESULT_OK) {
                        updateImage(data.getStringExtra("picture"), mDirection);
                        return;
                    }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void setOptionView(ViewGroup layout) {
        // Only the current location view goes into the option area. The correct button is added
        // separately in setView.
        mLocation.setView(layout);
    }


    @Override
    protected void setWarningLabel(ViewGroup layout) {
        layout.addView(mWarningLabel);
    }

    @Override
    protected void setPastOptionView(ViewGroup linerLayout) {
        // Does nothing when past viewing was not set up in the constructor.
        if (mPastLocation != null && mPastCorrect != null) {
            mPastLocation.setView(linerLayout);
            linerLayout.addView(mPastCorrect);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void initReport(Context context, String name, String folderName,
                              ReportItem item) throws IOException {
        // A missing edit status record counts as UNEDITED.
        final EditStatus status = mReportEditStatus != null ? mReportEditStatus.getEditStatus() : EditStatus.UNEDITED;
        mReport = new ReportCameraGps(context, folderName, name, item, status);
        mReport.setMeterId(item.getMeterId());
        // Runs right after the report is created, so the button and the warning match the stored
        // coordinates.
        setLocation();
    }

    @Override
    protected void setVisibility(int visibility) {
        super.setVisibility(visibility);

        mLocation.setVisibility(visibility);
        mCorrect.setVisibility(visibility);
        // After visibility is applied, setLocation recomputes the correct button and the warning
        // from the coordinates.
        setLocation();

    }

    @Override
    public void load(List<AbstractReport> reportList) {
        // Passing null past info hides the past location views.
        load(reportList, null);
    }

    @Override
    public void load(List<AbstractReport> reportList, ReportPastInfo pastInfo) {
        super.load(reportList, pastInfo);
        // The current location is refreshed only when reports were loaded.
        if (reportList != null && reportList.size() > 0) {
            setLocation();
        }
        if (pastInfo != null && pastInfo.getReportList() != null && pastInfo.getReportList().size() > 0) {
            // Only the first past report is used. A null entry or an empty list hides the past
            // location view and its button.
            ReportCameraGps report = (ReportCameraGps) pastInfo.getReportList().get(0);
            if (report != null && mPastLocation != null && mPastCorrect != null) {
                setPastLocation(report);
            } else if (mPastLocation != null && mPastCorrect != null) {
                mPastLocation.setVisibility(View.GONE);
                mPastCorrect.setVisibility(View.GONE);
            }
        } else if (mPastLocation != null && mPastCorrect != null) {
            mPastLocation.setVisibility(View.GONE);
            mPastCorrect.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroy() {
        // Clearing mCorrect makes setLocation skip its button and warning work from now on.
        mLocation.release();
        mCorrect = null;
        if (mPastLocation != null) {
            mPastLocation.release();
        }
        mPastCorrect = null;
        super.destroy();
    }
}
