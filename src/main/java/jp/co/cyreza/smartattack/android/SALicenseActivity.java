/*
 * Shows the bundled license text: onCreate reads "license.txt" from the app assets and puts it
 * into a scrollable TextView. Any exception while reading or showing it is only printed, which
 * leaves the text view as the layout defines it.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The class for activity to display licenses was adopted.
 *
 *
 */
public class SALicenseActivity extends Activity {
	private final String mLicenseFileName = "license.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.license_activity);

        try {
            String licenseText = readLicenseFile();

            TextView textView = (TextView) findViewById(R.id.license_activity_text_view);
            textView.setText(licenseText);
            // ScrollingMovementMethod lets the TextView scroll long text by itself.
            textView.setMovementMethod(new ScrollingMovementMethod());
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Read a license from a file
     *
     * @return license message
     * @throws Exception Exception
     */
	private String readLicenseFile() throws Exception {
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		String lineString = "";
		String licenseString = "";

		try {
			inputStream = getAssets().open(mLicenseFileName);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

			while ((lineString = bufferedReader.readLine()) != null) {
				// Every line, the last included, gets a trailing "\n", and an empty file yields an
				// empty string.
				licenseString = licenseString + lineString + "\n";
			}
		} finally {
            if (inputStream != null) {
			    inputStream.close();
            }
            if (bufferedReader != null) {
			    bufferedReader.close();
            }
		}
		return licenseString;
	}
}
