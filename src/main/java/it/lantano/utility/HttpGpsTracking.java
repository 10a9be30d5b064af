package it.lantano.utility;

import android.location.Location;

import it.lantano.eselloperatore.AsyncResponse;
import it.lantano.eselloperatore.GetData;

import org.apache.http.message.BasicNameValuePair;

/**
 * The operator's tracking: the position of each fix, as GpsService keeps it, is also sent to the
 * server with the device's MAC.
 */
public class HttpGpsTracking extends GpsService implements AsyncResponse {

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		GetData invio = new GetData(this);
		invio.ListaPost.add(new BasicNameValuePair("mac", GLO.MAC));
		invio.ListaPost.add(new BasicNameValuePair("latitudine", GLO.LATITUDINE));
		invio.ListaPost.add(new BasicNameValuePair("longitudine", GLO.LONGITUDINE));
		invio.execute(GLO.SERVICE_URL + "/Posizione?sessione=" + GLO.SESSIONE);
	}

	/** The server's answer is not needed. */
	public void processFinish(String output) {
	}
}
