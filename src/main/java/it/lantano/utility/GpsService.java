/*
 * When created, asks for GPS updates at most once a second with no minimum distance. Each fix's
 * latitude and longitude are copied as decimal strings into GLO. HttpGpsTracking calls
 * super.onLocationChanged and then sends those same strings.
 */
package it.lantano.utility;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Listens to the GPS fixes: each one becomes the global position GLO.LATITUDINE/LONGITUDINE.
 * CONNESSO is true from the first fix until the provider is disabled or the service ends.
 */
public class GpsService extends Service implements LocationListener {

	private static final String TAG = "GPS_SERVICE";

	public static boolean CONNESSO = false;

	LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Without location permission this throws SecurityException. The error is logged and
			// the service keeps running with no fixes, so CONNESSO stays false.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		} catch (SecurityException ex) {
			Log.e(TAG, "GPS non autorizzato", ex);
		}
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		CONNESSO = false;
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Double.toString stores 38.1 as the text "38.1", the form that the live JSON and the map
		// links reuse.
		GLO.LATITUDINE = Double.toString(location.getLatitude());
		GLO.LONGITUDINE = Double.toString(location.getLongitude());
		CONNESSO = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
		CONNESSO = false;
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
