package it.lantano.utility;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The operator's tracking: the position of each fix, as GpsService keeps it, is also sent to the
 * server with the device's MAC.
 */
public class HttpGpsTracking extends GpsService {

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		final List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("mac", GLO.MAC));
		urlParameters.add(new BasicNameValuePair("latitudine", GLO.LATITUDINE));
		urlParameters.add(new BasicNameValuePair("longitudine", GLO.LONGITUDINE));
		new Thread() {
			public void run() {
				try {
					HttpPost post = new HttpPost(GLO.SERVICE_URL + "/Posizione?sessione=" + GLO.SESSIONE);
					post.setEntity(new UrlEncodedFormEntity(urlParameters));
					new DefaultHttpClient().execute(post);
				} catch (Exception ex) {
					Log.e("HTTP_GPS_TRACKING", "Posizione non inviata", ex);
				}
			}
		}.start();
	}
}
