package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import jp.co.cyreza.smartattack.android.SAUtils;

/**
 * 位置情報から住所を逆引き（Geocoding）する。
 * <p>
 * The listener is always called exactly once, with null when there is no location, no network,
 * no result or the lookup fails. It is called on the background thread, not through
 * onPostExecute, because SAUtils.updateAddress waits for it on the UI thread; listeners must not
 * touch views.
 */
public class GeocodeAsyncTask extends AsyncTask<Void, Void, Void> {

	public interface OnSuccessGeocodeListener {
		void onSuccessGeocode(String address);
	}

	private final Context mContext;

	private final Location mLocation;

	private final OnSuccessGeocodeListener mListener;

	public GeocodeAsyncTask(Context context, Location location, OnSuccessGeocodeListener listener) {
		mContext = context;
		mLocation = location;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String address = null;
		try {
			address = SAUtils.getAddress(mContext, mLocation);
		} catch (RuntimeException e) {
			// 逆引きできなければ住所なし
		} finally {
			if (mListener != null) {
				mListener.onSuccessGeocode(address);
			}
		}
		return null;
	}
}
